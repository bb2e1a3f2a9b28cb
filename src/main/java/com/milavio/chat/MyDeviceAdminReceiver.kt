package com.milavio.chat

import android.app.admin.DeviceAdminReceiver

// 设备管理员（病娇模式的强制锁屏权限）
class MyDeviceAdminReceiver : DeviceAdminReceiver()
