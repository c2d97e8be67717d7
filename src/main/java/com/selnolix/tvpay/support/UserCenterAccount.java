/*
 * Empty final class with no members; it only declares the type.
 */
package com.selnolix.tvpay.support;

public final class UserCenterAccount {
}
