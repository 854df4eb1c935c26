/*
 * Static facade: both builders hand the block, and for buildFlow also the mode, to FlowBuilders
 * and return its FlowValue.
 */
package app.flow;

import app.functions.SuspendBlock;

public final class FlowBuilderKt extends FlowBase {
    public static <T> FlowValue<T> buildFlow(FlowMode mode, SuspendBlock<? extends T> block) {
        return FlowBuilders.buildFlow(mode, block);
    }

    public static <T> FlowValue<T> buildFlowFrom(SuspendBlock<? extends T> block) {
        return FlowBuilders.buildFlowFrom(block);
    }
}
