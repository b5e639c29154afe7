package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 远程调用的响应结果
 *
 * @param <T> 响应数据类型
 */
public class R<T> {
    private final Integer code;
    private final String msg;
    private final T data;

    private R(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 从 {code, msg, data} 格式的响应体构建结果
     *
     * @param reply 响应体
     * @return 响应结果
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject reply) {
        return new R<>(reply.getInt("code"), reply.optString("msg", null), (T) reply.opt("data"));
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 将响应结果转为 JSON，数据位于 data 下
     *
     * @return 响应结果 JSON
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    @Override
    public String toString() {
        return parseResponseJson().toString();
    }
}
