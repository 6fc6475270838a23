/*
 * Generic callback that receives a value of type T.
 */
package com.elverel.domain.observers;

public interface IObserver<T>
{
    void notify(T value);
}
