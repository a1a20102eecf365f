/*
 * Sends Android logs to standard output, then sleeps forever, so the test never finishes and the
 * built activity stays alive.
 */
package com.taltarex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// 启动入口：在 Robolectric 中运行 MainActivity，服务器在 127.0.0.1:8501 一直应答，直到进程被停止
// 用法：mvn test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(Long.MAX_VALUE);
    }
}
