package tv.getsee.mobile;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the host, starting the app as Android does: the manifest's content providers
 * (Firebase's and WorkManager's start-up) are installed before Application.onCreate, and logging is
 * configured from the app's assets.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		super.beforeTest(sandbox, method, bootstrappedMethod);
		// Robolectric loads the Application class (and so logback) before the app's package exists,
		// so logback's start-up finds no assets/logback.xml: it is read again now, as on a device
		ClassLoader app = sandbox.getRobolectricClassLoader();
		Object context = app.loadClass("org.slf4j.LoggerFactory").getMethod("getILoggerFactory").invoke(null);
		Class<?> initializer = app.loadClass("ch.qos.logback.classic.util.ContextInitializer");
		Object autoConfig = initializer.getConstructor(context.getClass()).newInstance(context);
		initializer.getMethod("autoConfig").invoke(autoConfig);
	}
}
