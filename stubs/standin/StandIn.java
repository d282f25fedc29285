/* Stand-in plumbing for the Rice host: makes a Rice service interface out of a plain object that has only the members the project calls. */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StandIn {

	/** A proxy of the interface that runs each call on the target's public method of the same signature. */
	public static Object of(Class<?> serviceInterface, final Object target) {
		return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				Method own;
				try {
					own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
				} catch (NoSuchMethodException e) {
					throw new UnsupportedOperationException(method.getName() + " is not part of the stand-in " + target.getClass().getSimpleName());
				}
				try {
					return own.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}
}
