package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * <p/>
 * Interview与Question关联的Answer
 */
public class Answer implements Serializable {
    /**
     * Field names are part of the serialized form, so renaming one breaks stored instances.
     */
    private String type;//类型

    private String doc_id;//answer id

    private String bucket;//视频bucket
}
