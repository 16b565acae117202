package com.rendavan.app

/// Tabs of the planner module; each has its own Nav stack in Router.
enum class PlannerTab() { plans, profiles, machines, tanks }
