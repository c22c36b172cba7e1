/*
 * Single-method listener that ISystemHelper uses to deliver asynchronous results.
 */
package jp.co.welrirel.visualsolutions.idpiwb.sdk.interfaces;

/**
 * <h2>非同期で呼ばれるメソッドのコールバック用</h2>
 */
public interface Callback<T> {
    void call(T param) ;
}
