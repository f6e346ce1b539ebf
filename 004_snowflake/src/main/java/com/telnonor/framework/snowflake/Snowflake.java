/*
 * Declares an interface whose two methods each return an identifier as a String, with no
 * implementation given.
 */
package com.telnonor.framework.snowflake;

public interface Snowflake {
    /**
     * 生成id
     */
    public String nextId();

    public String custId();
}
