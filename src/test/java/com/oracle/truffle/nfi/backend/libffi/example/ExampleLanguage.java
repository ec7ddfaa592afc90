/*
 * Registers a minimal guest language whose parser forwards the source text to the NFI language and
 * wraps the resulting call target in a root node. Evaluating a source in this language returns
 * whatever the NFI source produces, such as a library or a signature.
 */
package com.oracle.truffle.nfi.backend.libffi.example;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.source.Source;

/**
 * The host's part in one guest language: its source is NFI source, handed to the NFI front end.
 */
@TruffleLanguage.Registration(id = ExampleLanguage.ID, name = "NFI example", dependentLanguages = "nfi")
public final class ExampleLanguage extends TruffleLanguage<TruffleLanguage.Env> {

    public static final String ID = "nfiexample";

    /**
     * Yields the Env for the current context, because createContext returns the Env itself.
     */
    private static final ContextReference<Env> CONTEXT = ContextReference.create(ExampleLanguage.class);

    @Override
    protected Env createContext(Env env) {
        return env;
    }

    @Override
    protected CallTarget parse(ParsingRequest request) {
        Source source = Source.newBuilder("nfi", request.getSource().getCharacters(), request.getSource().getName()).build();
        // The NFI source is parsed once here; each execution of the returned root only calls this
        // target.
        CallTarget nfi = CONTEXT.get(null).parseInternal(source);
        return new RootNode(this) {

            @Child private DirectCallNode call = DirectCallNode.create(nfi);

            @Override
            public Object execute(VirtualFrame frame) {
                return call.call();
            }
        }.getCallTarget();
    }
}
