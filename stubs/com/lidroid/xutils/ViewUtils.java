// Stand-in for xUtils 2's ViewUtils: fills @ViewInject fields and binds @OnClick methods by
// reflection, over the handler's class and its own (non-framework) superclasses.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Walks the handler's class chain, stopping at the first class whose name starts with "android.";
 * reflection failures and exceptions from click methods are rethrown wrapped in RuntimeException.
 */
public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(final Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			try {
				for (Field field : c.getDeclaredFields()) {
					ViewInject inject = field.getAnnotation(ViewInject.class);
					if (inject != null) {
						field.setAccessible(true);
						field.set(handler, root.findViewById(inject.value()));
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick click = method.getAnnotation(OnClick.class);
				if (click == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : click.value()) {
					root.findViewById(id).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								method.invoke(handler, v);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}
}
