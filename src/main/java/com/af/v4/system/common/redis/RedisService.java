/*
 * Wraps a RedissonClient: single-key get, set and delete through buckets, key listing and bulk
 * deletion by pattern, and running code while holding a distributed lock. Lock names get a prefix,
 * so locking key a uses LOCK@a and never touches the value stored at a.
 */
package com.af.v4.system.common.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

/**
 * Redis 服务，基于 Redisson
 */
@Component
public class RedisService {
    /**
     * 锁的键前缀，使锁不占用被锁住的数据键
     */
    private static final String LOCK_KEY_PREFIX = "LOCK@";
    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Object get(String key) {
        return redissonClient.getBucket(key).get();
    }

    public void set(String key, Object value) {
        redissonClient.getBucket(key).set(value);
    }

    public void delete(String key) {
        redissonClient.getBucket(key).delete();
    }

    /**
     * 按 Redis 键模式获取键
     *
     * @param pattern 键模式，如 key*
     * @return 匹配的键
     */
    public Collection<String> getKeys(String pattern) {
        List<String> keys = new ArrayList<>();
        // Drains the Iterable Redisson returns into a list, so the caller gets a plain Collection.
        redissonClient.getKeys().getKeysByPattern(pattern).forEach(keys::add);
        return keys;
    }

    public void deleteList(Collection<String> keys) {
        redissonClient.getKeys().delete(keys.toArray(new String[0]));
    }

    /**
     * 持有分布式锁执行并返回结果
     *
     * @param key      锁的键
     * @param supplier 执行内容
     * @return 执行结果
     */
    public <T> T lock(String key, Supplier<T> supplier) {
        RLock lock = redissonClient.getLock(LOCK_KEY_PREFIX + key);
        // Blocks with no timeout until the lock is free; unlock in finally releases it even when
        // the supplier throws, and that exception still propagates.
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 持有分布式锁执行
     *
     * @param key      锁的键
     * @param runnable 执行内容
     */
    public void lock(String key, Runnable runnable) {
        // Adapts the Runnable to a Supplier that returns null, so both overloads share one locking
        // path.
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }
}
