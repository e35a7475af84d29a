/*
 * Checks three things: the text form of point lists, the swipe direction picked from two points,
 * and that a pinch lacking its direction parses to no action.
 */
package com.peltetia.mexplorer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The point format of the annotation table, and the direction of a pan or pinch. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class MXPointTest {

	@Test
	public void pointsRoundTripAndMalformedTextKeepsWhatWasRead() {
		ArrayList<MXPoint> points = new ArrayList<>(Arrays.asList(new MXPoint(1.5f, 2f), new MXPoint(-3f, 40f)));
		ArrayList<MXPoint> back = MXPoint.parseArray(MXPoint.toString(points));
		assertEquals(2, back.size());
		assertEquals(-3f, back.get(1).x, 0f);
		assertEquals(40f, back.get(1).y, 0f);
		// The second object has text for x and no y, so only the first point comes back.
		assertEquals(1, MXPoint.parseArray("[{\"x\":1,\"y\":2},{\"x\":\"bad\"}]").size());
	}

	@Test
	public void directionFollowsTheLongerAxis() {
		// dx = 10 beats dy = 3, so the horizontal axis decides and the answer is right.
		assertEquals("right", MXPoint.getActionDirectionFrom2Point(new MXPoint(0, 0), new MXPoint(10, 3)));
		// y falls by 10 while x rises by 3; screen y grows downward, so a falling y reads as up.
		assertEquals("up", MXPoint.getActionDirectionFrom2Point(new MXPoint(0, 10), new MXPoint(3, 0)));
		// Equal lengths of 5 on both axes give the vertical answer.
		assertEquals("down", MXPoint.getActionDirectionFrom2Point(new MXPoint(0, 0), new MXPoint(5, 5)));
	}

	@Test
	public void aPinchWithoutItsDirectionIsNoAction() {
		MXRecordingData data = new MXRecordingData();
		data.actionName = "pinch";
		data.absolutePoints.addAll(Arrays.asList(new MXPoint(0, 0), new MXPoint(10, 3)));
		assertNull(MXAction.parseAction(data));
		assertNull(data.actionAdditionInfo);
	}
}
