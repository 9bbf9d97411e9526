package com.cyteria.home.companion.net;

/**
 * The step a ResultFuture runs on its input when it completes.
 */
public interface Function<K,V> {
    V invoke(K input);
}
