package com.rendavan.app

// MARK: - 当前时刻 epoch 毫秒

fun nowMs(): Long = System.currentTimeMillis()
