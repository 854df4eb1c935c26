/*
 * Stand-in for the devices behind the LifeAPI tunnel: makes the DeviceStandIn of each device in
 * DeviceRegistry by its type, once per registry entry, so a device keeps its state across
 * LifeManager instances until DeviceRegistry.reset() replaces the entries.
 */
package standin;

import com.garmetra.sdk.LifeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public final class DeviceStandIns {

    /** Device type ("plug", "gateway", "camera", ...) to the stand-in that plays it. */
    private static final Map<String, Function<DeviceRegistry.Device, DeviceStandIn>> MAKERS = new HashMap<>();

    static {
        MAKERS.put("plug", PlugStandIn::new);
        MAKERS.put(SetupPlugStandIn.TYPE, SetupPlugStandIn::new);
        MAKERS.put("gateway", GatewayStandIn::new);
        MAKERS.put("camera", CameraStandIn::new);
    }

    private static final Map<DeviceRegistry.Device, DeviceStandIn> LIVE = new WeakHashMap<>();

    private DeviceStandIns() {
    }

    public static synchronized DeviceStandIn of(DeviceRegistry.Device device) {
        return LIVE.computeIfAbsent(device, d -> MAKERS.getOrDefault(d.type, Unsupported::new).apply(d));
    }

    /** A device whose type has no stand-in yet: its tunnel opens, every request is refused. */
    private static final class Unsupported implements DeviceStandIn {
        private final DeviceRegistry.Device device;

        Unsupported(DeviceRegistry.Device device) {
            this.device = device;
        }

        @Override
        public DeviceRegistry.Device device() {
            return device;
        }

        @Override
        public Reply answer(int job, String body) {
            return new Reply(LifeManager.LIFE_ERR_CMD_NOT_SUPPORT, null);
        }
    }
}
