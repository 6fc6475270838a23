/*
 * Client and server bindings for a gRPC service with two unary calls: authorizing a credential
 * migration and cancelling credential migrations. Each call's method descriptor, holding its full
 * name, call type and protobuf marshallers, is built lazily once and shared. The async, blocking
 * and future stubs send calls through it, the server base class registers it, and the service
 * descriptor lists it. On the server side, bindService pairs each descriptor with a MethodHandlers
 * instance that carries an integer id, and invoke uses that id to route the request to the
 * matching overridable method. The descriptor suppliers link the descriptors back to the protobuf
 * file descriptor.
 */
package com.elverel.domain.content.migrations.grpc;

/**
 * Holder of static members only; the private constructor below means it is never instantiated.
 */
public final class ContentMigrationAuthorizationServiceGrpc {

  private ContentMigrationAuthorizationServiceGrpc() {}

  /**
   * Fully qualified service name, used for the annotations, for each method's full name and for
   * the service descriptor; it must match the name the peer uses, or calls fail to route.
   */
  public static final java.lang.String SERVICE_NAME = "com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest,
      ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse> getAuthorizeCredentialMigrationMethod;

  /**
   * Annotation values repeat what the getter below builds, so the name, types and call type here
   * must be kept in step with the builder calls.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "AuthorizeCredentialMigration",
      requestType = ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest.class,
      responseType = ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest,
      ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse> getAuthorizeCredentialMigrationMethod() {
    // Reading the volatile field once into a local keeps the common path, where the descriptor
    // already exists, to a single volatile read.
    io.grpc.MethodDescriptor<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest, ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse> getAuthorizeCredentialMigrationMethod;
    // First check runs without a lock; once the descriptor is set, later calls return here without
    // synchronizing.
    if ((getAuthorizeCredentialMigrationMethod = ContentMigrationAuthorizationServiceGrpc.getAuthorizeCredentialMigrationMethod) == null) {
      // Locks on the class object, the same monitor used by the other getter and by
      // getServiceDescriptor, so only one thread builds the descriptor.
      synchronized (ContentMigrationAuthorizationServiceGrpc.class) {
        // Second check under the lock, because another thread may have built and published the
        // descriptor between the first check and acquiring the lock.
        if ((getAuthorizeCredentialMigrationMethod = ContentMigrationAuthorizationServiceGrpc.getAuthorizeCredentialMigrationMethod) == null) {
          // Writes both the local and the volatile field; the volatile write publishes the fully
          // built descriptor to other threads. For example, the full name becomes the service
          // name, a slash, and "AuthorizeCredentialMigration". The marshallers use each message's
          // default instance to parse incoming bytes.
          ContentMigrationAuthorizationServiceGrpc.getAuthorizeCredentialMigrationMethod = getAuthorizeCredentialMigrationMethod =
              io.grpc.MethodDescriptor.<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest, ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "AuthorizeCredentialMigration"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ContentMigrationAuthorizationServiceMethodDescriptorSupplier("AuthorizeCredentialMigration"))
              .build();
        }
      }
    }
    // Returns the local copy, which is non-null on every path after the build above.
    return getAuthorizeCredentialMigrationMethod;
  }

  /**
   * Lazily built descriptor for the cancel call, following the same double-checked pattern as the
   * authorize descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest,
      ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse> getCancelCredentialMigrationsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelCredentialMigrations",
      requestType = ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest.class,
      responseType = ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest,
      ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse> getCancelCredentialMigrationsMethod() {
    io.grpc.MethodDescriptor<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest, ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse> getCancelCredentialMigrationsMethod;
    // Same unlocked check, locked re-check and volatile publish as the authorize getter, here for
    // the full name ending in "CancelCredentialMigrations".
    if ((getCancelCredentialMigrationsMethod = ContentMigrationAuthorizationServiceGrpc.getCancelCredentialMigrationsMethod) == null) {
      synchronized (ContentMigrationAuthorizationServiceGrpc.class) {
        if ((getCancelCredentialMigrationsMethod = ContentMigrationAuthorizationServiceGrpc.getCancelCredentialMigrationsMethod) == null) {
          ContentMigrationAuthorizationServiceGrpc.getCancelCredentialMigrationsMethod = getCancelCredentialMigrationsMethod =
              io.grpc.MethodDescriptor.<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest, ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CancelCredentialMigrations"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ContentMigrationAuthorizationServiceMethodDescriptorSupplier("CancelCredentialMigrations"))
              .build();
        }
      }
    }
    // Non-null on every path once the build above has run.
    return getCancelCredentialMigrationsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ContentMigrationAuthorizationServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub create the stub without the private constructor being exposed;
    // it receives the channel and the call options.
    io.grpc.stub.AbstractStub.StubFactory<ContentMigrationAuthorizationServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ContentMigrationAuthorizationServiceStub>() {
        @java.lang.Override
        public ContentMigrationAuthorizationServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ContentMigrationAuthorizationServiceStub(channel, callOptions);
        }
      };
    // AbstractStub.newStub calls the factory with the given channel and default call options.
    return ContentMigrationAuthorizationServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ContentMigrationAuthorizationServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing the blocking stub.
    io.grpc.stub.AbstractStub.StubFactory<ContentMigrationAuthorizationServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ContentMigrationAuthorizationServiceBlockingStub>() {
        @java.lang.Override
        public ContentMigrationAuthorizationServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ContentMigrationAuthorizationServiceBlockingStub(channel, callOptions);
        }
      };
    return ContentMigrationAuthorizationServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ContentMigrationAuthorizationServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing the future stub.
    io.grpc.stub.AbstractStub.StubFactory<ContentMigrationAuthorizationServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ContentMigrationAuthorizationServiceFutureStub>() {
        @java.lang.Override
        public ContentMigrationAuthorizationServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ContentMigrationAuthorizationServiceFutureStub(channel, callOptions);
        }
      };
    return ContentMigrationAuthorizationServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side base: a subclass overrides one or both call methods and registers itself through
   * bindService; any method left alone answers with an unimplemented status.
   */
  public static abstract class ContentMigrationAuthorizationServiceImplBase implements io.grpc.BindableService {

    public void authorizeCredentialMigration(ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest request,
        io.grpc.stub.StreamObserver<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse> responseObserver) {
      // Completes the call with an UNIMPLEMENTED status through the response observer instead of
      // throwing.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAuthorizeCredentialMigrationMethod(), responseObserver);
    }

    public void cancelCredentialMigrations(ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest request,
        io.grpc.stub.StreamObserver<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelCredentialMigrationsMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the wiring: each method descriptor is paired with a
     * MethodHandlers that holds this instance and the id that invoke switches on. Adding a call
     * needs a new id, a new addMethod entry and a new switch case together.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getAuthorizeCredentialMigrationMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest,
                ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse>(
                  this, METHODID_AUTHORIZE_CREDENTIAL_MIGRATION)))
          .addMethod(
            getCancelCredentialMigrationsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest,
                ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse>(
                  this, METHODID_CANCEL_CREDENTIAL_MIGRATIONS)))
          .build();
    }
  }

  /**
   * Async stub: each call returns at once, and the result or error arrives through the given
   * StreamObserver.
   */
  public static final class ContentMigrationAuthorizationServiceStub extends io.grpc.stub.AbstractAsyncStub<ContentMigrationAuthorizationServiceStub> {
    private ContentMigrationAuthorizationServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by AbstractStub when a copy with different options is requested, for example with a
     * deadline, so every copy stays this type.
     */
    @java.lang.Override
    protected ContentMigrationAuthorizationServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ContentMigrationAuthorizationServiceStub(channel, callOptions);
    }

    public void authorizeCredentialMigration(ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest request,
        io.grpc.stub.StreamObserver<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse> responseObserver) {
      // A new ClientCall is created on each invocation, so the stub's current call options, such
      // as a deadline, apply to that call only.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAuthorizeCredentialMigrationMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same as the authorize call, for the cancel descriptor.
     */
    public void cancelCredentialMigrations(ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest request,
        io.grpc.stub.StreamObserver<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelCredentialMigrationsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking stub: each call holds the calling thread until the response arrives; a failed call
   * surfaces as a StatusRuntimeException.
   */
  public static final class ContentMigrationAuthorizationServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<ContentMigrationAuthorizationServiceBlockingStub> {
    private ContentMigrationAuthorizationServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ContentMigrationAuthorizationServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ContentMigrationAuthorizationServiceBlockingStub(channel, callOptions);
    }

    /**
     * Takes the channel, descriptor and options separately; blockingUnaryCall creates the call and
     * waits for its single response.
     */
    public ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse authorizeCredentialMigration(ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAuthorizeCredentialMigrationMethod(), getCallOptions(), request);
    }

    public ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse cancelCredentialMigrations(ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelCredentialMigrationsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future stub: each call returns a Guava ListenableFuture right away.
   */
  public static final class ContentMigrationAuthorizationServiceFutureStub extends io.grpc.stub.AbstractFutureStub<ContentMigrationAuthorizationServiceFutureStub> {
    private ContentMigrationAuthorizationServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ContentMigrationAuthorizationServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ContentMigrationAuthorizationServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse> authorizeCredentialMigration(
        ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest request) {
      // The future completes with the response, or fails with the call's status error; cancelling
      // the future cancels the call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getAuthorizeCredentialMigrationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse> cancelCredentialMigrations(
        ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelCredentialMigrationsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids must be distinct; invoke switches on them, and bindService pairs each with its descriptor.
   */
  private static final int METHODID_AUTHORIZE_CREDENTIAL_MIGRATION = 0;
  private static final int METHODID_CANCEL_CREDENTIAL_MIGRATIONS = 1;

  /**
   * Implements all four server call-type interfaces so that one class can serve any call type;
   * bindService here wraps it only with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ContentMigrationAuthorizationServiceImplBase serviceImpl;
    /**
     * Selects which service method invoke routes to; set once at construction.
     */
    private final int methodId;

    MethodHandlers(ContentMigrationAuthorizationServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService pairs each id only with the descriptor whose
      // request and response types match that case.
      switch (methodId) {
        case METHODID_AUTHORIZE_CREDENTIAL_MIGRATION:
          serviceImpl.authorizeCredentialMigration((ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest) request,
              (io.grpc.stub.StreamObserver<ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse>) responseObserver);
          break;
        case METHODID_CANCEL_CREDENTIAL_MIGRATIONS:
          serviceImpl.cancelCredentialMigrations((ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest) request,
              (io.grpc.stub.StreamObserver<ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse>) responseObserver);
          break;
        default:
          // Reached only for an id with no case, which bindService never passes.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No case exists for the streaming form, so any call to it throws; adding a streaming call
      // would need a case here.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the protobuf file and service descriptors that the runtime attaches to the service
   * and its methods as schema information.
   */
  private static abstract class ContentMigrationAuthorizationServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ContentMigrationAuthorizationServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Comes from the outer message class built from the same proto file.
      return ContentMigrationAuthorizationServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Lookup by the service's short name within the file; the string must match the service name
      // declared in the proto.
      return getFileDescriptor().findServiceByName("ContentMigrationAuthorizationService");
    }
  }

  /**
   * Attached to the service descriptor as its schema; it adds nothing to the base.
   */
  private static final class ContentMigrationAuthorizationServiceFileDescriptorSupplier
      extends ContentMigrationAuthorizationServiceBaseDescriptorSupplier {
    ContentMigrationAuthorizationServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method schema supplier; each method descriptor gets one holding its own method name.
   */
  private static final class ContentMigrationAuthorizationServiceMethodDescriptorSupplier
      extends ContentMigrationAuthorizationServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ContentMigrationAuthorizationServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves through the service descriptor by short name, for example
      // "CancelCredentialMigrations", which must match the method name in the proto.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, built on first use and published through this volatile field.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Used by bindService and available to callers that need the whole service definition.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    // Fast path: once built, the cached descriptor is returned without locking.
    if (result == null) {
      // The two method getters called inside this block lock the same class monitor, which works
      // because Java monitors are reentrant.
      synchronized (ContentMigrationAuthorizationServiceGrpc.class) {
        result = serviceDescriptor;
        // Re-check under the lock so the descriptor is built only once even when several threads
        // arrive together.
        if (result == null) {
          // Lists both method descriptors; any new call must be added here as well, or it will not
          // appear in the service description.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ContentMigrationAuthorizationServiceFileDescriptorSupplier())
              .addMethod(getAuthorizeCredentialMigrationMethod())
              .addMethod(getCancelCredentialMigrationsMethod())
              .build();
        }
      }
    }
    // Non-null on every path once the block above has run.
    return result;
  }
}
