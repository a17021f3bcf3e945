// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** How far a line parsed: the nodes matched, the arguments read, the reader where it stopped and the errors there. */
public class ParseResults<S> {
    private final S source;
    private final List<CommandNode<S>> nodes;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(S source, List<CommandNode<S>> nodes, Map<String, ParsedArgument<S, ?>> arguments, StringReader reader,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source; this.nodes = nodes; this.arguments = arguments; this.reader = reader; this.exceptions = exceptions;
    }

    public S getSource() { return source; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public ImmutableStringReader getReader() { return reader; }
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
