/*
 * Lists the purposes a tank picker can serve, each with its title. bailoutDiluent and
 * bailoutOxygen repeat the titles of diluent and oxygen.
 */
package com.rendavan.app

// - 气瓶选择的用途，标题区分用途
enum class PickerTarget(val title: String) {
    main("选择底部气瓶"),
    other("添加阶段 / 减压气瓶"),
    diluent("选择稀释气 / 供气"),
    oxygen("选择氧气瓶"),
    bailoutTank("添加逃生气瓶"),
    replaceOther("更换阶段 / 减压气瓶"),
    replaceBailout("更换逃生气瓶"),
    bailoutDiluent("选择稀释气 / 供气"),
    bailoutOxygen("选择氧气瓶"),
}
