package com.calvodex.sdpod.v3api.listener;

/**
 * The listener of a module's notifications (the mails written on a record); each module's
 * notification listener adds its steps before and after the write and then hands the event on.
 */
public class NotificationListener implements EntityListener {
}
