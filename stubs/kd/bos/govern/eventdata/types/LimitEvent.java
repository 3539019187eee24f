/*
 * Stand-in for the platform's limit events.
 */
package kd.bos.govern.eventdata.types;

public abstract class LimitEvent {

    /**
     * 组件限流事件
     */
    public static class ComponentLimitEvent extends LimitEvent {
        private static final ComponentLimitEvent INSTANCE = new ComponentLimitEvent();

        public static ComponentLimitEvent getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 功能限流事件
     */
    public static class FunctionLimitEvent extends LimitEvent {
        private static final FunctionLimitEvent INSTANCE = new FunctionLimitEvent();

        public static FunctionLimitEvent getInstance() {
            return INSTANCE;
        }
    }
}
