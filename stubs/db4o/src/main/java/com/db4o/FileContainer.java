// Stand-in for db4o's embedded file container (no registry serves db4o): keeps the stored objects
// live in memory, tracked by identity, and writes them to one file with Kryo on commit.
package com.db4o;

import com.db4o.config.CommonConfiguration;
import com.db4o.query.Predicate;
import com.db4o.query.Query;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

class FileContainer implements ObjectContainer {

	private final File DataFile;
	private final CommonConfiguration Config;
	private final Kryo Serial = new Kryo();
	// Every stored object with its storing number, and the same objects in storing order.
	private final IdentityHashMap<Object, Long> Ids = new IdentityHashMap<Object, Long>();
	private final TreeMap<Long, Object> Order = new TreeMap<Long, Object>();
	private long NextId;
	private boolean Closed;

	FileContainer(String file, CommonConfiguration config) {
		DataFile = new File(file).getAbsoluteFile();
		Config = config;
		DataFile.getParentFile().mkdirs();
		Serial.setRegistrationRequired(false);
		Serial.setReferences(true);
		Serial.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		Serial.addDefaultSerializer(File.class, new PathSerializer());
		if (DataFile.exists()) {
			try (Input in = new Input(new FileInputStream(DataFile))) {
				for (Object o : (List<?>) Serial.readClassAndObject(in)) {
					track(o);
				}
			} catch (IOException e) {
				throw new RuntimeException("Cannot read " + DataFile, e);
			}
		}
	}

	@Override
	public synchronized Query query() {
		return new ClassQuery();
	}

	@Override
	public synchronized <T> ObjectSet<T> query(Predicate<T> predicate) {
		return select(extentOf(predicate), predicate);
	}

	/**
	 * Stores o and every non-JDK object reachable from it. Objects already held stay in place.
	 */
	@Override
	public synchronized void store(Object o) {
		if (o == null) {
			return;
		}
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		ArrayDeque<Object> todo = new ArrayDeque<Object>();
		todo.add(o);
		while (!todo.isEmpty()) {
			Object x = todo.removeFirst();
			if (seen.add(x)) {
				if (isTracked(x.getClass())) {
					track(x);
				}
				for (Object c : children(x)) {
					if (c != null) {
						todo.add(c);
					}
				}
			}
		}
	}

	@Override
	public synchronized void delete(Object o) {
		remove(o, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	/**
	 * Writes all stored objects as one graph to a temp file, then renames it over the data file.
	 */
	@Override
	public synchronized void commit() {
		File tmp = new File(DataFile.getPath() + ".tmp");
		try (Output out = new Output(new FileOutputStream(tmp))) {
			Serial.writeClassAndObject(out, new ArrayList<Object>(Order.values()));
		} catch (IOException e) {
			throw new RuntimeException("Cannot write " + tmp, e);
		}
		try {
			Files.move(tmp.toPath(), DataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new RuntimeException("Cannot replace " + DataFile, e);
		}
	}

	@Override
	public synchronized boolean close() {
		if (Closed) {
			return false;
		}
		commit();
		Closed = true;
		return true;
	}

	private void track(Object o) {
		if (!Ids.containsKey(o)) {
			Ids.put(o, NextId);
			Order.put(NextId, o);
			NextId++;
		}
	}

	/**
	 * Removes o if held. When its class cascades on delete, the objects its fields hold are
	 * removed too, by the same rule. Arrays, collections and maps are passed through.
	 */
	private void remove(Object o, Set<Object> seen) {
		if (o == null || !seen.add(o)) {
			return;
		}
		if (isTracked(o.getClass())) {
			Long id = Ids.remove(o);
			if (id == null) {
				return;
			}
			Order.remove(id);
			if (!Config.isCascadeOnDelete(o.getClass())) {
				return;
			}
		}
		for (Object c : children(o)) {
			remove(c, seen);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> ObjectSet<T> select(Class<?> extent, Predicate<T> predicate) {
		Result<T> r = new Result<T>();
		// A copy, in case match itself stores or deletes.
		for (Object o : new ArrayList<Object>(Order.values())) {
			if (extent.isInstance(o)) {
				try {
					if (predicate == null || predicate.match((T) o)) {
						r.add((T) o);
					}
				} catch (Exception e) {
					// a failing match is no match
				}
			}
		}
		return r;
	}

	/**
	 * The parameter type of the predicate's own (non-bridge) match method.
	 */
	private static Class<?> extentOf(Predicate<?> predicate) {
		for (Class<?> c = predicate.getClass(); c != Predicate.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals("match") && m.getParameterCount() == 1 && !m.isBridge()) {
					return m.getParameterTypes()[0];
				}
			}
		}
		return Object.class;
	}

	/**
	 * Objects (or arrays) whose class is not a JDK one are stored on their own.
	 */
	private static boolean isTracked(Class<?> c) {
		if (c.isArray()) {
			return false;
		}
		String n = c.getName();
		return !(n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun."));
	}

	/**
	 * What o refers to (nulls included): the elements of an array, collection or map, and the
	 * non-static, non-synthetic reference fields of a non-JDK object. Other JDK objects are not
	 * entered.
	 */
	private static List<Object> children(Object o) {
		List<Object> r = new ArrayList<Object>();
		Class<?> c = o.getClass();
		if (c.isArray()) {
			if (!c.getComponentType().isPrimitive()) {
				for (int i = 0; i < Array.getLength(o); i++) {
					r.add(Array.get(o, i));
				}
			}
		} else if (o instanceof Collection) {
			r.addAll((Collection<?>) o);
		} else if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				r.add(e.getKey());
				r.add(e.getValue());
			}
		}
		for (; c != null && isTracked(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.getType().isPrimitive()) {
					continue;
				}
				try {
					f.setAccessible(true);
					r.add(f.get(o));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return r;
	}

	private class ClassQuery implements Query {

		private Class<?> Extent = Object.class;

		@Override
		public Query constrain(Class<?> c) {
			Extent = c;
			return this;
		}

		@Override
		public <T> ObjectSet<T> execute() {
			return select(Extent, null);
		}
	}

	private static class Result<T> extends ArrayList<T> implements ObjectSet<T> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Java 17 blocks reflection into java.io.File, so a File is written as its path.
	 */
	private static class PathSerializer extends Serializer<File> {

		@Override
		public void write(Kryo kryo, Output output, File f) {
			output.writeString(f.getPath());
		}

		@Override
		public File read(Kryo kryo, Input input, Class<? extends File> type) {
			return new File(input.readString());
		}
	}
}
