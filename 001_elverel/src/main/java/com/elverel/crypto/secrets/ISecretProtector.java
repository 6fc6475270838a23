package com.elverel.crypto.secrets;

public interface ISecretProtector {

    String protect(String plaintext);

    boolean matches(String plaintext, String protectedValue);
}
