/*
 * Keeps a rolling log of at most MAX_LOG_COUNT lines in one list shared by the whole process, with
 * every method synchronized on the class.
 */
package com.kakao.adfit.common.report.impl;

import java.util.LinkedList;

/**
 * Keeps the latest log lines, which go into each crash report.
 */
public class CustomLogUtil {
    private static final int MAX_LOG_COUNT = 100;

    private static final LinkedList<CustomLogObject> _logs = new LinkedList<CustomLogObject>();

    public static synchronized void initialize() {
        _logs.clear();
    }

    public static synchronized void addLogData(String log) {
        _logs.add(new CustomLogObject(log));
        // Adding the 101st line drops the oldest one, so the list never holds more than 100.
        if (_logs.size() > MAX_LOG_COUNT) {
            _logs.removeFirst();
        }
    }

    public static synchronized String getLogs() {
        StringBuilder logs = new StringBuilder();
        for (CustomLogObject log : _logs) {
            logs.append(log.getLog()).append('\n');
        }
        return logs.toString();
    }
}
