/*
 * Login response whose data carries the Token.
 */
package cn.sytarex.sdk.model;

public class LoginResult extends ResponseResult{
    public Token data;
}
