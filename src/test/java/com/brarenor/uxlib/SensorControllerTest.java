/*
 * Tests the sensor-driven cursor. StartMouseService takes the screen size, a mode and a further
 * argument. It places the cursor and sends each position to Unity as x,y. Events from shadow
 * gravity and gyroscope sensors move the cursor. The tests check the reported numbers, that the
 * listener is dropped on pause and restored on resume, and that the cursor stays ten pixels inside
 * each edge.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorControllerTest {
	ShadowSensorManager sensors;
	Sensor gravity, gyroscope;

	@Before
	public void device() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		sensors.addSensor(gravity);
		gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(gyroscope);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
	}

	void tilt(float x, float y) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gravity).setValues(new float[] {x, y, 9.8f}).setTimestamp(1).build());
	}

	static String lastCursor() {
		List<String> messages = Unity.messages();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void tiltMovesTheCursorFromTheCentreWhileResumed() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity unity = controller.get();

		unity.StartMouseService(1920, 1080, SensorController.MTYPE_GRAVITY, 1);
		// The centre of 1920x1080 is 960,540, and the first report is ten less on each axis.
		assertEquals("AndroidManager.And_MouseChanged: 950,530", lastCursor());

		// Gravity is low-pass filtered by a tenth; revision 100 in gravity mode.
		tilt(5, -2);
		// The filtered gravity is 0.5,-0.2, which times 100 gives 50,-20. x moves by +20, against
		// the y reading, and y moves by -50, against the x reading.
		assertEquals("AndroidManager.And_MouseChanged: 970,480", lastCursor());

		controller.pause();
		// hasListener checks the controller's registration with the shadow sensor manager.
		assertFalse(sensors.hasListener(unity.mSensorController));
		controller.resume();
		assertTrue(sensors.hasListener(unity.mSensorController));
	}

	@Test
	public void gyroTurnMovesTheCursorByItsTimeStepAfterADayOfUptime() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);
		unity.StartMouseService(1920, 1080, SensorController.MTYPE_GYRO, 1);
		// One day in nanoseconds, the unit of sensor timestamps.
		long day = 86400L * 1000000000L;

		// 1 rad/s about x for 10 ms turns 0.01 rad; revision 1500 makes that 7.5 px to the left.
		for (long time : new long[] {day, day + 10000000L}) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
					.setValues(new float[] {1, 0, 0}).setTimestamp(time).build());
		}
		// 950 less 7.5 is 942.5, which is reported as 942. y stays at 530.
		assertEquals("AndroidManager.And_MouseChanged: 942,530", lastCursor());
	}

	@Test
	public void cursorIsHeldTenPixelsInsideTheEdgesInBoxAndFreeMode() {
		// The same checks run once for each SetBoxMode value, 0 and 1.
		for (int box = 0; box <= 1; box++) {
			MainActivity unity = Robolectric.setupActivity(MainActivity.class);
			unity.StartMouseService(1920, 1080, SensorController.MTYPE_GRAVITY, 1);
			unity.SetBoxMode(box);

			// The tilt overshoots the right and top edges, and the cursor is held at 1910 (1920
			// less 10) and 10.
			tilt(100, -100);
			assertEquals("AndroidManager.And_MouseChanged: 1910,10", lastCursor());
			tilt(-1000, 1000);
			// The opposite tilt holds the cursor at 10 and 1070 (1080 less 10).
			assertEquals("AndroidManager.And_MouseChanged: 10,1070", lastCursor());
			// Unregistered so that the next pass's events reach only the new activity's
			// controller.
			unity.mSensorController.unregister();
		}
	}
}
