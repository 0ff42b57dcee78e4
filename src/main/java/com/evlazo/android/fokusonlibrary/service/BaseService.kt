/*
 * Empty abstract base that the notification service extends.
 */
package com.evlazo.android.fokusonlibrary.service

abstract class BaseService
