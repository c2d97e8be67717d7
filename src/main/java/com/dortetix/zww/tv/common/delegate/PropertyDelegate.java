/*
 * A contract for a delegate that holds one value, read and written together with the owning object
 * and the property being accessed.
 */
package com.dortetix.zww.tv.common.delegate;

import kotlin.reflect.KProperty;

/**
 * 属性委托：读写一个由委托保存的值
 */
public interface PropertyDelegate {
    Object getValue(Object thisRef, KProperty<?> property);

    void setValue(Object thisRef, KProperty<?> property, Object value);
}
