package com.torvitia.filmilycamera.Connection.ion;

import com.torvitia.filmilycamera.Connection.ion.async.DataEmitter;
import com.torvitia.filmilycamera.Connection.ion.async.DataSink;
import com.torvitia.filmilycamera.Connection.ion.async.Util;
import com.torvitia.filmilycamera.Connection.ion.async.callback.CompletedCallback;
import com.torvitia.filmilycamera.Connection.ion.async.future.Future;
import com.torvitia.filmilycamera.Connection.ion.async.future.SimpleFuture;
import com.torvitia.filmilycamera.Connection.ion.async.parser.AsyncParser;

import java.lang.reflect.Type;

/**
 * Parser that hands back the response emitter itself, so callers read the body as a raw stream.
 */
class DataEmitterParser implements AsyncParser<DataEmitter> {
    @Override
    public Future<DataEmitter> parse(DataEmitter emitter) {
        // Completed at once; no data is read from the emitter here.
        Future<DataEmitter> ret = new SimpleFuture<DataEmitter>();
        ((SimpleFuture<DataEmitter>)ret).setComplete(emitter);
        return ret;
    }

    @Override
    public void write(DataSink sink, DataEmitter value, CompletedCallback completed) {
        // Pumps all data from the emitter into the sink, then calls completed.
        Util.pump(value, sink, completed);
    }

    @Override
    public Type getType() {
        return DataEmitter.class;
    }

    @Override
    public String getMime() {
        // This parser declares no MIME type.
        return null;
    }
}
