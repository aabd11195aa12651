/*
 * A drawing step that execute applies to a given Canvas.
 */
package com.sysabex.service.utils;

import android.graphics.Canvas;

public interface ICommand
{
	void execute(Canvas canvas);
}
