/*
 * Checks that the outline helper methods reach the platform: m returns a different object on each
 * call, the two-argument m stores the MIME-type array into an EditorInfo, m_2 returns something,
 * and m_3 ends the trace section that is open.
 */
package com.pelnorix.callloganalyzer;

import static org.junit.Assert.*;

import android.os.Trace;
import android.view.inputmethod.EditorInfo;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class LibraryGlueTest {

    @Test
    public void outlinesMakeTheirPlatformCalls() {
        assertNotSame(Trace$$ExternalSyntheticApiModelOutline0.m(), Trace$$ExternalSyntheticApiModelOutline0.m());

        EditorInfo editor = new EditorInfo();
        String[] types = {"image/png"};
        Trace$$ExternalSyntheticApiModelOutline0.m(editor, types);
        assertSame(types, editor.contentMimeTypes);
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m_2());

        // A section is opened directly with the platform Trace, so ShadowTrace shows exactly one
        // open section until m_3 ends it.
        Trace.beginSection("analysis");
        assertEquals(1, ShadowTrace.getCurrentSections().size());
        Trace$$ExternalSyntheticApiModelOutline0.m_3();
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
    }
}
