/*
 * Mutable holder of two values of independent types, exposed as public fields.
 */
package com.quanetia.trainchinese.shared.model;

// Generic pair of values
public class TCPair<T, U> {
    public T first;
    public U second;


    public TCPair(T first, U second) {
        this.first = first;
        this.second = second;
    }

}
