/*
 * Contract for enums that expose an index value of any type through getIndex.
 */
package com.jalrotix.proj.wechat.enums;

public interface IndexedEnum {
    public Object getIndex();
}
