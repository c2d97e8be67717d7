/*
 * A singleton factory for property delegates. Each call to notNull returns a new delegate with its
 * own stored value, and that delegate fails fast when the value is read before it is set.
 */
package com.dortetix.zww.tv.common.delegate;

import kotlin.reflect.KProperty;

/**
 * 属性委托工厂
 */
public final class Delegates {
    public static final Delegates INSTANCE = new Delegates();

    private Delegates() {
    }

    /**
     * 非空委托：设置之前读取会抛出异常
     */
    public PropertyDelegate notNull() {
        return new PropertyDelegate() {
            private Object value;

            @Override
            public Object getValue(Object thisRef, KProperty<?> property) {
                // A null written through setValue counts as not initialized, so reading after a
                // null is set throws again.
                if (value == null) {
                    throw new IllegalStateException("Property " + property.getName() + " should be initialized before get.");
                }
                return value;
            }

            @Override
            public void setValue(Object thisRef, KProperty<?> property, Object value) {
                this.value = value;
            }
        };
    }
}
