// Stand-in for the outside gRPC context library: puts the acting user into a gRPC Context.
package com.tableau.grpc.context.v1;

import io.grpc.Context;

public final class ActorV1Context
{
    private static final Context.Key<ProtobufActor> ACTOR = Context.key("actor");

    private ActorV1Context()
    {
    }

    public static Context with(ProtobufActor actor)
    {
        return Context.current().withValue(ACTOR, actor);
    }
}
