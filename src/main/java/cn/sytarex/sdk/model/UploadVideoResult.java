package cn.sytarex.sdk.model;

public class UploadVideoResult extends ResponseResult{
    /**
     * This field and its type are package-private and empty, so outside callers see only code and
     * message.
     */
    Data data;

    class Data{

    }
}
