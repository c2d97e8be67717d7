/*
 * Immutable value holding a user's id, numeric type and name, all fixed by its one constructor.
 */
package com.dortetix.zww.tv.models;

/**
 * 用户
 */
public final class User {
    private final String id;
    private final int type;
    private final String name;

    public User(String id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }
}
