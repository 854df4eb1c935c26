/*
 * Holds a byte array as a loaded resource. It reports byte[] as its class and the array length as
 * its size. get hands back the held array itself, so changes by callers show in later calls, and
 * recycle frees nothing.
 */
package app.io;

import app.resource.LoadedResource;
import app.util.ArgumentChecks;

import androidx.annotation.NonNull;

public class ByteArrayResource implements LoadedResource<byte[]> {
    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes2) {
        this.bytes = ArgumentChecks.checkNotNull(bytes2);
    }

    @Override // app.resource.LoadedResource
    @NonNull
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override // app.resource.LoadedResource
    @NonNull
    public byte[] get() {
        return this.bytes;
    }

    @Override // app.resource.LoadedResource
    public int getSize() {
        return this.bytes.length;
    }

    @Override // app.resource.LoadedResource
    public void recycle() {
    }
}
