/*
 * The periodic work that IntervalHandler runs on each tick.
 */
package com.example.yuji.musiccirculator;

interface IntervalHandlerInterface {
    void doInInterval();
}
