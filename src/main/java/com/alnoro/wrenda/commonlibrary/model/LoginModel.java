/*
 * Holds only the nested RegistrationType enum; the outer class has no members.
 */
package com.alnoro.wrenda.commonlibrary.model;

/** Sign-in related model types. */
public class LoginModel {

    /** How an account was created. */
    public enum RegistrationType {
        Manual,
        Facebook,
        Google
    }
}
