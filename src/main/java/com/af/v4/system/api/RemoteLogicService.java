package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 系统服务的业务逻辑远程调用
 */
public interface RemoteLogicService {
    /**
     * 执行业务逻辑
     *
     * @param logicName 逻辑名称
     * @param params    JSON 参数
     * @param source    请求来源
     * @return 执行结果
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "from-source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
