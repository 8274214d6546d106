package standin.web;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for tests whose app code reaches the web stand-in over https: Apache
 * HttpClient comes from the class path (android-all holds older copies of a few of its classes,
 * e.g. conn.ssl.SSLSocketFactory, which its https scheme can't use), and the stand-in's classes
 * are the run listener's, so a test sees what the stand-in was sent.
 */
public class WebStandInRunner extends RobolectricTestRunner {

    public WebStandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("standin.web")
                .build();
    }
}
