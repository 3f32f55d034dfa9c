package com.calvodex.sdpod.v3api.utils.project;

/**
 * Whether the current thread is carrying out a project's automatic calculation: a parent closed
 * because its tasks closed (auto-close), or a parent's change carried down to its tasks
 * (top-bottom propagation). The task listener and the task and project transformers leave their
 * own follow-ups out while one runs. Nothing in this build starts such a calculation, so both read
 * false.
 */
public class AutoCalculationUtil {

    private static final ThreadLocal<Boolean> AUTO_CLOSE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static final ThreadLocal<Boolean> TOP_BOTTOM_PROPAGATION = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static boolean isAutoClose() {
        return AUTO_CLOSE.get();
    }

    public static boolean isTopBottomPropagation() {
        return TOP_BOTTOM_PROPAGATION.get();
    }
}
