package com.telriro.movindo.ui.screens.schedule

/**
 * Chip click: selects the category at [index].
 */
class ScheduleCategoryClick(
    private val viewModel: ScheduleViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectCategory(index)
    }
}
