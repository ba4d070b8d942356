// Stand-in for Fabric Loader applying the mods' accessor mixins: only @Accessor/@Invoker interfaces, through a subclass made at run time.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Nothing applies the mods' mixins here, but code of the mods casts game objects to their accessor interfaces. For a
 * class such interfaces target (as listed in the loaded mods' mixin configs), {@link #create} makes an instance of a
 * subclass that implements them: each accessor reads or writes the named field, each invoker calls the named method.
 */
public final class MixinAccessors {
	private static final Map<Class<?>, Class<?>> SUBCLASSES = new ConcurrentHashMap<>();

	private MixinAccessors() {
	}

	/** A new instance of the class (through its no-argument constructor), with the accessor mixins that target it. */
	public static <T> T create(Class<T> target) {
		try {
			// Unlike Mixin, which rewrites the target class itself so that every instance
			// implements its accessor interfaces, only instances made here do, and the class needs
			// a no-argument constructor.
			return target.cast(SUBCLASSES.computeIfAbsent(target, MixinAccessors::subclass).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Called by the made methods: does what the interface method's @Accessor or @Invoker says. */
	public static Object call(Object self, Class<?> accessor, String name, String descriptor, Object[] args) throws ReflectiveOperationException {
		for (Method method : accessor.getMethods()) {
			if (!method.getName().equals(name) || !Type.getMethodDescriptor(method).equals(descriptor)) {
				continue;
			}
			Invoker invoker = method.getAnnotation(Invoker.class);
			if (invoker != null) {
				// The target method is found by name and argument count, first match up the
				// superclass chain, where Mixin matches the invoker's own descriptor.
				Method called = findMethod(self.getClass(), invoker.value(), args.length);
				return called.invoke(self, args);
			}
			Accessor field = method.getAnnotation(Accessor.class);
			// The annotation value is taken as the field name as it stands; Mixin infers the name
			// from the accessor method's name when the value is empty.
			Field target = findField(self.getClass(), field.value());
			if (args.length == 0) {
				return target.get(self);
			}
			target.set(self, args[0]);
			return null;
		}
		throw new NoSuchMethodException(accessor.getName() + "." + name + descriptor);
	}

	private static Method findMethod(Class<?> type, String name, int parameters) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == parameters) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	private static Class<?> subclass(Class<?> target) {
		List<Class<?>> accessors = accessorsOf(target);
		if (accessors.isEmpty()) {
			return target;
		}
		Type superType = Type.getType(target);
		String name = superType.getInternalName() + "$MixinAccessors";
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superType.getInternalName(),
				accessors.stream().map(Type::getInternalName).toArray(String[]::new));
		GeneratorAdapter init = new GeneratorAdapter(Opcodes.ACC_PUBLIC, org.objectweb.asm.commons.Method.getMethod("void <init> ()"), null, null, writer);
		init.loadThis();
		init.invokeConstructor(superType, org.objectweb.asm.commons.Method.getMethod("void <init> ()"));
		init.returnValue();
		init.endMethod();
		for (Class<?> accessor : accessors) {
			for (Method method : accessor.getMethods()) {
				// Static interface methods keep their own bodies here, though Mixin also serves
				// static accessors and invokers.
				if (!Modifier.isAbstract(method.getModifiers())) {
					continue;
				}
				GeneratorAdapter body = new GeneratorAdapter(Opcodes.ACC_PUBLIC, org.objectweb.asm.commons.Method.getMethod(method), null, null, writer);
				body.loadThis();
				body.push(Type.getType(accessor));
				body.push(method.getName());
				body.push(Type.getMethodDescriptor(method));
				body.loadArgArray();
				body.invokeStatic(Type.getType(MixinAccessors.class), org.objectweb.asm.commons.Method.getMethod(
						"Object call(Object, Class, String, String, Object[])"));
				if (method.getReturnType() == void.class) {
					body.pop();
				} else {
					body.unbox(Type.getType(method.getReturnType()));
				}
				body.returnValue();
				body.endMethod();
			}
		}
		writer.visitEnd();
		try {
			return MethodHandles.privateLookupIn(target, MethodHandles.lookup()).defineClass(writer.toByteArray());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The interfaces in the loaded mods' mixin configs whose @Mixin names the class. */
	private static List<Class<?>> accessorsOf(Class<?> target) {
		List<Class<?>> found = new ArrayList<>();
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			for (String className : mixinClasses(mod.getRootPath())) {
				try (InputStream in = MixinAccessors.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
					if (in == null) {
						continue;
					}
					ClassNode node = new ClassNode();
					new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
					if ((node.access & Opcodes.ACC_INTERFACE) != 0 && targets(node).contains(Type.getType(target))) {
						found.add(Class.forName(className, false, MixinAccessors.class.getClassLoader()));
					}
				} catch (IOException | ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return found;
	}

	private static List<Type> targets(ClassNode node) {
		List<Type> targets = new ArrayList<>();
		List<AnnotationNode> annotations = new ArrayList<>();
		if (node.visibleAnnotations != null) {
			annotations.addAll(node.visibleAnnotations);
		}
		if (node.invisibleAnnotations != null) {
			annotations.addAll(node.invisibleAnnotations);
		}
		for (AnnotationNode annotation : annotations) {
			if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && annotation.values != null) {
				for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
					if ("value".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof List<?> types) {
						types.forEach(t -> targets.add((Type) t));
					}
				}
			}
		}
		return targets;
	}

	/** Every class named in the mod's mixin configs (fabric.mod.json "mixins"; "mixins" and "client" lists). */
	private static List<String> mixinClasses(Path root) {
		List<String> classes = new ArrayList<>();
		try {
			Path modJson = root.resolve("fabric.mod.json");
			JsonObject mod = JsonParser.parseString(Files.readString(modJson)).getAsJsonObject();
			if (!mod.has("mixins")) {
				return classes;
			}
			for (JsonElement entry : mod.getAsJsonArray("mixins")) {
				String file = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
				Path configPath = root.resolve(file);
				if (!Files.isRegularFile(configPath)) {
					continue;
				}
				JsonObject config = JsonParser.parseString(Files.readString(configPath)).getAsJsonObject();
				String pkg = config.get("package").getAsString();
				// Both lists are read on every side and a "server" list is ignored, where Mixin
				// applies "client" only on the client and "server" only on the server.
				for (String list : new String[] {"mixins", "client"}) {
					if (config.has(list)) {
						config.getAsJsonArray(list).forEach(name -> classes.add(pkg + "." + name.getAsString()));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return classes;
	}
}
