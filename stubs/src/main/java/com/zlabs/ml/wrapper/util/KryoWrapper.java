// Stand-in for the Zoho Labs ML service wrapper's object store (com.zlabs.ml.wrapper.util.KryoWrapper): writes and
// reads an object with Kryo in the file named by the path and ".kryo.sz".
package com.zlabs.ml.wrapper.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.objenesis.strategy.StdInstantiatorStrategy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.zlabs.ml.wrapper.exception.MLException;

public class KryoWrapper {
    private static final String SUFFIX = ".kryo.sz";

    public static void objectToFile(String path, Object object) throws MLException {
        try (Output output = new Output(new FileOutputStream(path + SUFFIX))) {
            kryo().writeObject(output, object);
        } catch (IOException | RuntimeException e) {
            throw new MLException("Unable to write " + path + SUFFIX, e);
        }
    }

    public static Object fileToObject(String path, Class type) throws MLException {
        try (Input input = new Input(new FileInputStream(path + SUFFIX))) {
            return kryo().readObject(input, type);
        } catch (IOException | RuntimeException e) {
            throw new MLException("Unable to read " + path + SUFFIX, e);
        }
    }

    private static Kryo kryo() {
        Kryo kryo = new Kryo();
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }
}
