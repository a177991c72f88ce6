package app.quaremex.androidbase1.space.quaremex.dynamic_view
