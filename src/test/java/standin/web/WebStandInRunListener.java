package standin.web;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's run listener (pom.xml): the web stand-in answers for the whole test run, outside
 * Robolectric's sandbox, and stops when the run ends.
 */
public class WebStandInRunListener extends RunListener {

    /**
     * Runs once, before the first test class, so every test finds WebStandIn answering.
     */
    @Override
    public void testRunStarted(Description description) throws Exception {
        WebStandIn.start();
    }

    @Override
    public void testRunFinished(Result result) {
        WebStandIn.stop();
    }
}
