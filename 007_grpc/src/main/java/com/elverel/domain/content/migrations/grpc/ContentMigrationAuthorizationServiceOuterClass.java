package com.elverel.domain.content.migrations.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.BlockingService;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.RpcUtil;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ContentMigrationAuthorizationServiceOuterClass {
    private static final Descriptors.Descriptor internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public interface AuthorizeCredentialMigrationResponseOrBuilder extends MessageOrBuilder {
        boolean getAuthorizationSuccessful();

        int getErrorCode();

        String getException();

        ByteString getExceptionBytes();

        String getFriendlyErrorMessage();

        ByteString getFriendlyErrorMessageBytes();
    }

    public interface AuthorizeCredentialMigrationRequestOrBuilder extends MessageOrBuilder {
        String getSourceSiteUrlNamespace();

        ByteString getSourceSiteUrlNamespaceBytes();

        String getDestinationSiteUrlNamespace();

        ByteString getDestinationSiteUrlNamespaceBytes();

        String getDestinationServerUrl();

        ByteString getDestinationServerUrlBytes();

        String getAuthorizedMigrationRunner();

        ByteString getAuthorizedMigrationRunnerBytes();

        String getDestinationPublicEncryptionKey();

        ByteString getDestinationPublicEncryptionKeyBytes();

        int getAuthorizationExpirationTimeInDays();
    }

    public interface CancelCredentialMigrationsResponseOrBuilder extends MessageOrBuilder {
        boolean getCancellationSuccessful();

        int getErrorCode();

        String getException();

        ByteString getExceptionBytes();

        String getFriendlyErrorMessage();

        ByteString getFriendlyErrorMessageBytes();
    }

    public interface CancelCredentialMigrationsRequestOrBuilder extends MessageOrBuilder {
        String getSourceSiteUrlNamespace();

        ByteString getSourceSiteUrlNamespaceBytes();
    }

    static {
        String[] descriptorData = {"\n*ContentMigrationAuthorizationService.proto\u0012*com.elverel.domain.content.migrations.grpc\"\u008f\u0002\n#AuthorizeCredentialMigrationRequest\u0012!\n\u0019source_site_url_namespace\u0018\u0001 \u0001(\t\u0012&\n\u001edestination_site_url_namespace\u0018\u0002 \u0001(\t\u0012\u001e\n\u0016destination_server_url\u0018\u0003 \u0001(\t\u0012#\n\u001bauthorized_migration_runner\u0018\u0004 \u0001(\t\u0012)\n!destination_public_encryption_key\u0018\u0005 \u0001(\t\u0012-\n%authorization_expiration_time_in_days\u0018\u0006 \u0001(\u0005\"\u008f\u0001\n$AuthorizeCredentialMigrationResponse\u0012 \n\u0018authorization_successful\u0018\u0001 \u0001(\b\u0012\u0012\n\nerror_code\u0018\u0002 \u0001(\u0005\u0012\u0011\n\texception\u0018\u0003 \u0001(\t\u0012\u001e\n\u0016friendly_error_message\u0018\u0004 \u0001(\t\"F\n!CancelCredentialMigrationsRequest\u0012!\n\u0019source_site_url_namespace\u0018\u0001 \u0001(\t\"\u0088\u0001\n\"CancelCredentialMigrationsResponse\u0012\u001e\n\u0016cancellationSuccessful\u0018\u0001 \u0001(\b\u0012\u0011\n\terrorCode\u0018\u0002 \u0001(\u0005\u0012\u0011\n\texception\u0018\u0003 \u0001(\t\u0012\u001c\n\u0014friendlyErrorMessage\u0018\u0004 \u0001(\t2\u00a8\u0003\n$ContentMigrationAuthorizationService\u0012\u00c1\u0001\n\u001cAuthorizeCredentialMigration\u0012O.com.elverel.domain.content.migrations.grpc.AuthorizeCredentialMigrationRequest\u001aP.com.elverel.domain.content.migrations.grpc.AuthorizeCredentialMigrationResponse\u0012\u00bb\u0001\n\u001aCancelCredentialMigrations\u0012M.com.elverel.domain.content.migrations.grpc.CancelCredentialMigrationsRequest\u001aN.com.elverel.domain.content.migrations.grpc.CancelCredentialMigrationsResponseB\u0003\u0088\u0001\u0001b\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
        internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_descriptor, new String[]{"SourceSiteUrlNamespace", "DestinationSiteUrlNamespace", "DestinationServerUrl", "AuthorizedMigrationRunner", "DestinationPublicEncryptionKey", "AuthorizationExpirationTimeInDays"});
        internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_descriptor, new String[]{"AuthorizationSuccessful", "ErrorCode", "Exception", "FriendlyErrorMessage"});
        internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_descriptor, new String[]{"SourceSiteUrlNamespace"});
        internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_descriptor = getDescriptor().getMessageTypes().get(3);
        internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_descriptor, new String[]{"CancellationSuccessful", "ErrorCode", "Exception", "FriendlyErrorMessage"});
    }

    public static abstract class ContentMigrationAuthorizationService implements Service {
        public abstract void authorizeCredentialMigration(RpcController rpcController, AuthorizeCredentialMigrationRequest authorizeCredentialMigrationRequest, RpcCallback<AuthorizeCredentialMigrationResponse> rpcCallback);

        public abstract void cancelCredentialMigrations(RpcController rpcController, CancelCredentialMigrationsRequest cancelCredentialMigrationsRequest, RpcCallback<CancelCredentialMigrationsResponse> rpcCallback);

        protected ContentMigrationAuthorizationService() {
        }

        public interface Interface {
            void authorizeCredentialMigration(RpcController rpcController, AuthorizeCredentialMigrationRequest authorizeCredentialMigrationRequest, RpcCallback<AuthorizeCredentialMigrationResponse> rpcCallback);

            void cancelCredentialMigrations(RpcController rpcController, CancelCredentialMigrationsRequest cancelCredentialMigrationsRequest, RpcCallback<CancelCredentialMigrationsResponse> rpcCallback);
        }

        public static Service newReflectiveService(final Interface impl) {
            return new ContentMigrationAuthorizationService() {
                @Override
                public void authorizeCredentialMigration(RpcController controller, AuthorizeCredentialMigrationRequest request, RpcCallback<AuthorizeCredentialMigrationResponse> done) {
                    impl.authorizeCredentialMigration(controller, request, done);
                }

                @Override
                public void cancelCredentialMigrations(RpcController controller, CancelCredentialMigrationsRequest request, RpcCallback<CancelCredentialMigrationsResponse> done) {
                    impl.cancelCredentialMigrations(controller, request, done);
                }
            };
        }

        public static BlockingService newReflectiveBlockingService(final BlockingInterface impl) {
            return new BlockingService() {
                @Override
                public final Descriptors.ServiceDescriptor getDescriptorForType() {
                    return ContentMigrationAuthorizationService.getDescriptor();
                }

                @Override
                public final Message callBlockingMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request) throws ServiceException {
                    if (method.getService() != ContentMigrationAuthorizationService.getDescriptor()) {
                        throw new IllegalArgumentException("Service.callBlockingMethod() given method descriptor for wrong service type.");
                    }
                    switch (method.getIndex()) {
                        case 0:
                            return impl.authorizeCredentialMigration(controller, (AuthorizeCredentialMigrationRequest) request);
                        case 1:
                            return impl.cancelCredentialMigrations(controller, (CancelCredentialMigrationsRequest) request);
                        default:
                            throw new AssertionError("Can't get here.");
                    }
                }

                @Override
                public final Message getRequestPrototype(Descriptors.MethodDescriptor method) {
                    if (method.getService() != ContentMigrationAuthorizationService.getDescriptor()) {
                        throw new IllegalArgumentException("Service.getRequestPrototype() given method descriptor for wrong service type.");
                    }
                    switch (method.getIndex()) {
                        case 0:
                            return AuthorizeCredentialMigrationRequest.getDefaultInstance();
                        case 1:
                            return CancelCredentialMigrationsRequest.getDefaultInstance();
                        default:
                            throw new AssertionError("Can't get here.");
                    }
                }

                @Override
                public final Message getResponsePrototype(Descriptors.MethodDescriptor method) {
                    if (method.getService() != ContentMigrationAuthorizationService.getDescriptor()) {
                        throw new IllegalArgumentException("Service.getResponsePrototype() given method descriptor for wrong service type.");
                    }
                    switch (method.getIndex()) {
                        case 0:
                            return AuthorizeCredentialMigrationResponse.getDefaultInstance();
                        case 1:
                            return CancelCredentialMigrationsResponse.getDefaultInstance();
                        default:
                            throw new AssertionError("Can't get here.");
                    }
                }
            };
        }

        public interface BlockingInterface {
            AuthorizeCredentialMigrationResponse authorizeCredentialMigration(RpcController rpcController, AuthorizeCredentialMigrationRequest authorizeCredentialMigrationRequest) throws ServiceException;

            CancelCredentialMigrationsResponse cancelCredentialMigrations(RpcController rpcController, CancelCredentialMigrationsRequest cancelCredentialMigrationsRequest) throws ServiceException;
        }

        public static final Descriptors.ServiceDescriptor getDescriptor() {
            return ContentMigrationAuthorizationServiceOuterClass.getDescriptor().getServices().get(0);
        }

        @Override
        public final Descriptors.ServiceDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        @Override
        public final void callMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request, RpcCallback<Message> done) {
            if (method.getService() != getDescriptor()) {
                throw new IllegalArgumentException("Service.callMethod() given method descriptor for wrong service type.");
            }
            switch (method.getIndex()) {
                case 0:
                    authorizeCredentialMigration(controller, (AuthorizeCredentialMigrationRequest) request, RpcUtil.specializeCallback(done));
                    return;
                case 1:
                    cancelCredentialMigrations(controller, (CancelCredentialMigrationsRequest) request, RpcUtil.specializeCallback(done));
                    return;
                default:
                    throw new AssertionError("Can't get here.");
            }
        }

        @Override
        public final Message getRequestPrototype(Descriptors.MethodDescriptor method) {
            if (method.getService() != getDescriptor()) {
                throw new IllegalArgumentException("Service.getRequestPrototype() given method descriptor for wrong service type.");
            }
            switch (method.getIndex()) {
                case 0:
                    return AuthorizeCredentialMigrationRequest.getDefaultInstance();
                case 1:
                    return CancelCredentialMigrationsRequest.getDefaultInstance();
                default:
                    throw new AssertionError("Can't get here.");
            }
        }

        @Override
        public final Message getResponsePrototype(Descriptors.MethodDescriptor method) {
            if (method.getService() != getDescriptor()) {
                throw new IllegalArgumentException("Service.getResponsePrototype() given method descriptor for wrong service type.");
            }
            switch (method.getIndex()) {
                case 0:
                    return AuthorizeCredentialMigrationResponse.getDefaultInstance();
                case 1:
                    return CancelCredentialMigrationsResponse.getDefaultInstance();
                default:
                    throw new AssertionError("Can't get here.");
            }
        }

        public static Stub newStub(RpcChannel channel) {
            return new Stub(channel);
        }

        public static final class Stub extends ContentMigrationAuthorizationService implements Interface {
            private final RpcChannel channel;

            private Stub(RpcChannel channel) {
                this.channel = channel;
            }

            public RpcChannel getChannel() {
                return this.channel;
            }

            @Override
            public void authorizeCredentialMigration(RpcController controller, AuthorizeCredentialMigrationRequest request, RpcCallback<AuthorizeCredentialMigrationResponse> done) {
                this.channel.callMethod(ContentMigrationAuthorizationService.getDescriptor().getMethods().get(0), controller, request, AuthorizeCredentialMigrationResponse.getDefaultInstance(), RpcUtil.generalizeCallback(done, AuthorizeCredentialMigrationResponse.class, AuthorizeCredentialMigrationResponse.getDefaultInstance()));
            }

            @Override
            public void cancelCredentialMigrations(RpcController controller, CancelCredentialMigrationsRequest request, RpcCallback<CancelCredentialMigrationsResponse> done) {
                this.channel.callMethod(ContentMigrationAuthorizationService.getDescriptor().getMethods().get(1), controller, request, CancelCredentialMigrationsResponse.getDefaultInstance(), RpcUtil.generalizeCallback(done, CancelCredentialMigrationsResponse.class, CancelCredentialMigrationsResponse.getDefaultInstance()));
            }
        }

        public static BlockingInterface newBlockingStub(BlockingRpcChannel channel) {
            return new BlockingStub(channel);
        }

        private static final class BlockingStub implements BlockingInterface {
            private final BlockingRpcChannel channel;

            private BlockingStub(BlockingRpcChannel channel) {
                this.channel = channel;
            }

            @Override
            public AuthorizeCredentialMigrationResponse authorizeCredentialMigration(RpcController controller, AuthorizeCredentialMigrationRequest request) throws ServiceException {
                return (AuthorizeCredentialMigrationResponse) this.channel.callBlockingMethod(ContentMigrationAuthorizationService.getDescriptor().getMethods().get(0), controller, request, AuthorizeCredentialMigrationResponse.getDefaultInstance());
            }

            @Override
            public CancelCredentialMigrationsResponse cancelCredentialMigrations(RpcController controller, CancelCredentialMigrationsRequest request) throws ServiceException {
                return (CancelCredentialMigrationsResponse) this.channel.callBlockingMethod(ContentMigrationAuthorizationService.getDescriptor().getMethods().get(1), controller, request, CancelCredentialMigrationsResponse.getDefaultInstance());
            }
        }
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private ContentMigrationAuthorizationServiceOuterClass() {
    }

    public static final class AuthorizeCredentialMigrationRequest extends GeneratedMessageV3 implements AuthorizeCredentialMigrationRequestOrBuilder {
        private static final long serialVersionUID = 0;
        public static final int SOURCE_SITE_URL_NAMESPACE_FIELD_NUMBER = 1;
        private volatile Object sourceSiteUrlNamespace_;
        public static final int DESTINATION_SITE_URL_NAMESPACE_FIELD_NUMBER = 2;
        private volatile Object destinationSiteUrlNamespace_;
        public static final int DESTINATION_SERVER_URL_FIELD_NUMBER = 3;
        private volatile Object destinationServerUrl_;
        public static final int AUTHORIZED_MIGRATION_RUNNER_FIELD_NUMBER = 4;
        private volatile Object authorizedMigrationRunner_;
        public static final int DESTINATION_PUBLIC_ENCRYPTION_KEY_FIELD_NUMBER = 5;
        private volatile Object destinationPublicEncryptionKey_;
        public static final int AUTHORIZATION_EXPIRATION_TIME_IN_DAYS_FIELD_NUMBER = 6;
        private int authorizationExpirationTimeInDays_;
        private byte memoizedIsInitialized;
        private static final AuthorizeCredentialMigrationRequest DEFAULT_INSTANCE = new AuthorizeCredentialMigrationRequest();
        private static final Parser<AuthorizeCredentialMigrationRequest> PARSER = new AbstractParser<AuthorizeCredentialMigrationRequest>() {
            @Override
            public AuthorizeCredentialMigrationRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new AuthorizeCredentialMigrationRequest(input, extensionRegistry);
            }
        };

        private AuthorizeCredentialMigrationRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
        }

        private AuthorizeCredentialMigrationRequest() {
            this.memoizedIsInitialized = (byte) -1;
            this.sourceSiteUrlNamespace_ = "";
            this.destinationSiteUrlNamespace_ = "";
            this.destinationServerUrl_ = "";
            this.authorizedMigrationRunner_ = "";
            this.destinationPublicEncryptionKey_ = "";
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new AuthorizeCredentialMigrationRequest();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private AuthorizeCredentialMigrationRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10:
                            String s = input.readStringRequireUtf8();
                            this.sourceSiteUrlNamespace_ = s;
                            break;
                        case 18:
                            String s2 = input.readStringRequireUtf8();
                            this.destinationSiteUrlNamespace_ = s2;
                            break;
                        case 26:
                            String s3 = input.readStringRequireUtf8();
                            this.destinationServerUrl_ = s3;
                            break;
                        case 34:
                            String s4 = input.readStringRequireUtf8();
                            this.authorizedMigrationRunner_ = s4;
                            break;
                        case 42:
                            String s5 = input.readStringRequireUtf8();
                            this.destinationPublicEncryptionKey_ = s5;
                            break;
                        case 48:
                            this.authorizationExpirationTimeInDays_ = input.readInt32();
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(AuthorizeCredentialMigrationRequest.class, Builder.class);
        }

        @Override
        public String getSourceSiteUrlNamespace() {
            Object ref = this.sourceSiteUrlNamespace_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.sourceSiteUrlNamespace_ = s;
            return s;
        }

        @Override
        public ByteString getSourceSiteUrlNamespaceBytes() {
            Object ref = this.sourceSiteUrlNamespace_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.sourceSiteUrlNamespace_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public String getDestinationSiteUrlNamespace() {
            Object ref = this.destinationSiteUrlNamespace_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.destinationSiteUrlNamespace_ = s;
            return s;
        }

        @Override
        public ByteString getDestinationSiteUrlNamespaceBytes() {
            Object ref = this.destinationSiteUrlNamespace_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.destinationSiteUrlNamespace_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public String getDestinationServerUrl() {
            Object ref = this.destinationServerUrl_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.destinationServerUrl_ = s;
            return s;
        }

        @Override
        public ByteString getDestinationServerUrlBytes() {
            Object ref = this.destinationServerUrl_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.destinationServerUrl_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public String getAuthorizedMigrationRunner() {
            Object ref = this.authorizedMigrationRunner_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.authorizedMigrationRunner_ = s;
            return s;
        }

        @Override
        public ByteString getAuthorizedMigrationRunnerBytes() {
            Object ref = this.authorizedMigrationRunner_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.authorizedMigrationRunner_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public String getDestinationPublicEncryptionKey() {
            Object ref = this.destinationPublicEncryptionKey_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.destinationPublicEncryptionKey_ = s;
            return s;
        }

        @Override
        public ByteString getDestinationPublicEncryptionKeyBytes() {
            Object ref = this.destinationPublicEncryptionKey_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.destinationPublicEncryptionKey_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public int getAuthorizationExpirationTimeInDays() {
            return this.authorizationExpirationTimeInDays_;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!getSourceSiteUrlNamespaceBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 1, this.sourceSiteUrlNamespace_);
            }
            if (!getDestinationSiteUrlNamespaceBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 2, this.destinationSiteUrlNamespace_);
            }
            if (!getDestinationServerUrlBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, this.destinationServerUrl_);
            }
            if (!getAuthorizedMigrationRunnerBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 4, this.authorizedMigrationRunner_);
            }
            if (!getDestinationPublicEncryptionKeyBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 5, this.destinationPublicEncryptionKey_);
            }
            if (this.authorizationExpirationTimeInDays_ != 0) {
                output.writeInt32(6, this.authorizationExpirationTimeInDays_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if (!getSourceSiteUrlNamespaceBytes().isEmpty()) {
                size2 = 0 + GeneratedMessageV3.computeStringSize(1, this.sourceSiteUrlNamespace_);
            }
            if (!getDestinationSiteUrlNamespaceBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(2, this.destinationSiteUrlNamespace_);
            }
            if (!getDestinationServerUrlBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(3, this.destinationServerUrl_);
            }
            if (!getAuthorizedMigrationRunnerBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(4, this.authorizedMigrationRunner_);
            }
            if (!getDestinationPublicEncryptionKeyBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(5, this.destinationPublicEncryptionKey_);
            }
            if (this.authorizationExpirationTimeInDays_ != 0) {
                size2 += CodedOutputStream.computeInt32Size(6, this.authorizationExpirationTimeInDays_);
            }
            int size3 = size2 + this.unknownFields.getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof AuthorizeCredentialMigrationRequest)) {
                return super.equals(obj);
            }
            AuthorizeCredentialMigrationRequest other = (AuthorizeCredentialMigrationRequest) obj;
            if (!getSourceSiteUrlNamespace().equals(other.getSourceSiteUrlNamespace()) || !getDestinationSiteUrlNamespace().equals(other.getDestinationSiteUrlNamespace()) || !getDestinationServerUrl().equals(other.getDestinationServerUrl()) || !getAuthorizedMigrationRunner().equals(other.getAuthorizedMigrationRunner()) || !getDestinationPublicEncryptionKey().equals(other.getDestinationPublicEncryptionKey()) || getAuthorizationExpirationTimeInDays() != other.getAuthorizationExpirationTimeInDays() || !this.unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = this.memoizedHashCode;
            if (hash != 0) {
                return hash;
            }
            hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + 1;
            hash = (53 * hash) + getSourceSiteUrlNamespace().hashCode();
            hash = (37 * hash) + 2;
            hash = (53 * hash) + getDestinationSiteUrlNamespace().hashCode();
            hash = (37 * hash) + 3;
            hash = (53 * hash) + getDestinationServerUrl().hashCode();
            hash = (37 * hash) + 4;
            hash = (53 * hash) + getAuthorizedMigrationRunner().hashCode();
            hash = (37 * hash) + 5;
            hash = (53 * hash) + getDestinationPublicEncryptionKey().hashCode();
            hash = (37 * hash) + 6;
            hash = (53 * hash) + getAuthorizationExpirationTimeInDays();
            hash = (29 * hash) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(InputStream input) throws IOException {
            return (AuthorizeCredentialMigrationRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (AuthorizeCredentialMigrationRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationRequest parseDelimitedFrom(InputStream input) throws IOException {
            return (AuthorizeCredentialMigrationRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static AuthorizeCredentialMigrationRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (AuthorizeCredentialMigrationRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(CodedInputStream input) throws IOException {
            return (AuthorizeCredentialMigrationRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static AuthorizeCredentialMigrationRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (AuthorizeCredentialMigrationRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(AuthorizeCredentialMigrationRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements AuthorizeCredentialMigrationRequestOrBuilder {
            private Object sourceSiteUrlNamespace_;
            private Object destinationSiteUrlNamespace_;
            private Object destinationServerUrl_;
            private Object authorizedMigrationRunner_;
            private Object destinationPublicEncryptionKey_;
            private int authorizationExpirationTimeInDays_;

            public static final Descriptors.Descriptor getDescriptor() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(AuthorizeCredentialMigrationRequest.class, Builder.class);
            }

            private Builder() {
                this.sourceSiteUrlNamespace_ = "";
                this.destinationSiteUrlNamespace_ = "";
                this.destinationServerUrl_ = "";
                this.authorizedMigrationRunner_ = "";
                this.destinationPublicEncryptionKey_ = "";
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.sourceSiteUrlNamespace_ = "";
                this.destinationSiteUrlNamespace_ = "";
                this.destinationServerUrl_ = "";
                this.authorizedMigrationRunner_ = "";
                this.destinationPublicEncryptionKey_ = "";
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = AuthorizeCredentialMigrationRequest.alwaysUseFieldBuilders;
            }

            @Override
            public Builder clear() {
                super.clear();
                this.sourceSiteUrlNamespace_ = "";
                this.destinationSiteUrlNamespace_ = "";
                this.destinationServerUrl_ = "";
                this.authorizedMigrationRunner_ = "";
                this.destinationPublicEncryptionKey_ = "";
                this.authorizationExpirationTimeInDays_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationRequest_descriptor;
            }

            @Override
            public AuthorizeCredentialMigrationRequest getDefaultInstanceForType() {
                return AuthorizeCredentialMigrationRequest.getDefaultInstance();
            }

            @Override
            public AuthorizeCredentialMigrationRequest build() {
                AuthorizeCredentialMigrationRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((Message) result);
                }
                return result;
            }

            @Override
            public AuthorizeCredentialMigrationRequest buildPartial() {
                AuthorizeCredentialMigrationRequest result = new AuthorizeCredentialMigrationRequest(this);
                result.sourceSiteUrlNamespace_ = this.sourceSiteUrlNamespace_;
                result.destinationSiteUrlNamespace_ = this.destinationSiteUrlNamespace_;
                result.destinationServerUrl_ = this.destinationServerUrl_;
                result.authorizedMigrationRunner_ = this.authorizedMigrationRunner_;
                result.destinationPublicEncryptionKey_ = this.destinationPublicEncryptionKey_;
                result.authorizationExpirationTimeInDays_ = this.authorizationExpirationTimeInDays_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            @Override
            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            @Override
            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof AuthorizeCredentialMigrationRequest) {
                    return mergeFrom((AuthorizeCredentialMigrationRequest) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(AuthorizeCredentialMigrationRequest other) {
                if (other == AuthorizeCredentialMigrationRequest.getDefaultInstance()) {
                    return this;
                }
                if (!other.getSourceSiteUrlNamespace().isEmpty()) {
                    this.sourceSiteUrlNamespace_ = other.sourceSiteUrlNamespace_;
                    onChanged();
                }
                if (!other.getDestinationSiteUrlNamespace().isEmpty()) {
                    this.destinationSiteUrlNamespace_ = other.destinationSiteUrlNamespace_;
                    onChanged();
                }
                if (!other.getDestinationServerUrl().isEmpty()) {
                    this.destinationServerUrl_ = other.destinationServerUrl_;
                    onChanged();
                }
                if (!other.getAuthorizedMigrationRunner().isEmpty()) {
                    this.authorizedMigrationRunner_ = other.authorizedMigrationRunner_;
                    onChanged();
                }
                if (!other.getDestinationPublicEncryptionKey().isEmpty()) {
                    this.destinationPublicEncryptionKey_ = other.destinationPublicEncryptionKey_;
                    onChanged();
                }
                if (other.getAuthorizationExpirationTimeInDays() != 0) {
                    setAuthorizationExpirationTimeInDays(other.getAuthorizationExpirationTimeInDays());
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                AuthorizeCredentialMigrationRequest parsedMessage = null;
                try {
                    parsedMessage = (AuthorizeCredentialMigrationRequest) AuthorizeCredentialMigrationRequest.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (AuthorizeCredentialMigrationRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public String getSourceSiteUrlNamespace() {
                Object ref = this.sourceSiteUrlNamespace_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.sourceSiteUrlNamespace_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getSourceSiteUrlNamespaceBytes() {
                Object ref = this.sourceSiteUrlNamespace_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.sourceSiteUrlNamespace_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setSourceSiteUrlNamespace(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.sourceSiteUrlNamespace_ = value;
                onChanged();
                return this;
            }

            public Builder clearSourceSiteUrlNamespace() {
                this.sourceSiteUrlNamespace_ = AuthorizeCredentialMigrationRequest.getDefaultInstance().getSourceSiteUrlNamespace();
                onChanged();
                return this;
            }

            public Builder setSourceSiteUrlNamespaceBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationRequest.checkByteStringIsUtf8(value);
                this.sourceSiteUrlNamespace_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getDestinationSiteUrlNamespace() {
                Object ref = this.destinationSiteUrlNamespace_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.destinationSiteUrlNamespace_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getDestinationSiteUrlNamespaceBytes() {
                Object ref = this.destinationSiteUrlNamespace_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.destinationSiteUrlNamespace_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setDestinationSiteUrlNamespace(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.destinationSiteUrlNamespace_ = value;
                onChanged();
                return this;
            }

            public Builder clearDestinationSiteUrlNamespace() {
                this.destinationSiteUrlNamespace_ = AuthorizeCredentialMigrationRequest.getDefaultInstance().getDestinationSiteUrlNamespace();
                onChanged();
                return this;
            }

            public Builder setDestinationSiteUrlNamespaceBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationRequest.checkByteStringIsUtf8(value);
                this.destinationSiteUrlNamespace_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getDestinationServerUrl() {
                Object ref = this.destinationServerUrl_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.destinationServerUrl_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getDestinationServerUrlBytes() {
                Object ref = this.destinationServerUrl_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.destinationServerUrl_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setDestinationServerUrl(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.destinationServerUrl_ = value;
                onChanged();
                return this;
            }

            public Builder clearDestinationServerUrl() {
                this.destinationServerUrl_ = AuthorizeCredentialMigrationRequest.getDefaultInstance().getDestinationServerUrl();
                onChanged();
                return this;
            }

            public Builder setDestinationServerUrlBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationRequest.checkByteStringIsUtf8(value);
                this.destinationServerUrl_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getAuthorizedMigrationRunner() {
                Object ref = this.authorizedMigrationRunner_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.authorizedMigrationRunner_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getAuthorizedMigrationRunnerBytes() {
                Object ref = this.authorizedMigrationRunner_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.authorizedMigrationRunner_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setAuthorizedMigrationRunner(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.authorizedMigrationRunner_ = value;
                onChanged();
                return this;
            }

            public Builder clearAuthorizedMigrationRunner() {
                this.authorizedMigrationRunner_ = AuthorizeCredentialMigrationRequest.getDefaultInstance().getAuthorizedMigrationRunner();
                onChanged();
                return this;
            }

            public Builder setAuthorizedMigrationRunnerBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationRequest.checkByteStringIsUtf8(value);
                this.authorizedMigrationRunner_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getDestinationPublicEncryptionKey() {
                Object ref = this.destinationPublicEncryptionKey_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.destinationPublicEncryptionKey_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getDestinationPublicEncryptionKeyBytes() {
                Object ref = this.destinationPublicEncryptionKey_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.destinationPublicEncryptionKey_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setDestinationPublicEncryptionKey(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.destinationPublicEncryptionKey_ = value;
                onChanged();
                return this;
            }

            public Builder clearDestinationPublicEncryptionKey() {
                this.destinationPublicEncryptionKey_ = AuthorizeCredentialMigrationRequest.getDefaultInstance().getDestinationPublicEncryptionKey();
                onChanged();
                return this;
            }

            public Builder setDestinationPublicEncryptionKeyBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationRequest.checkByteStringIsUtf8(value);
                this.destinationPublicEncryptionKey_ = value;
                onChanged();
                return this;
            }

            @Override
            public int getAuthorizationExpirationTimeInDays() {
                return this.authorizationExpirationTimeInDays_;
            }

            public Builder setAuthorizationExpirationTimeInDays(int value) {
                this.authorizationExpirationTimeInDays_ = value;
                onChanged();
                return this;
            }

            public Builder clearAuthorizationExpirationTimeInDays() {
                this.authorizationExpirationTimeInDays_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        public static AuthorizeCredentialMigrationRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<AuthorizeCredentialMigrationRequest> parser() {
            return PARSER;
        }

        @Override
        public Parser<AuthorizeCredentialMigrationRequest> getParserForType() {
            return PARSER;
        }

        @Override
        public AuthorizeCredentialMigrationRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public static final class AuthorizeCredentialMigrationResponse extends GeneratedMessageV3 implements AuthorizeCredentialMigrationResponseOrBuilder {
        private static final long serialVersionUID = 0;
        public static final int AUTHORIZATION_SUCCESSFUL_FIELD_NUMBER = 1;
        private boolean authorizationSuccessful_;
        public static final int ERROR_CODE_FIELD_NUMBER = 2;
        private int errorCode_;
        public static final int EXCEPTION_FIELD_NUMBER = 3;
        private volatile Object exception_;
        public static final int FRIENDLY_ERROR_MESSAGE_FIELD_NUMBER = 4;
        private volatile Object friendlyErrorMessage_;
        private byte memoizedIsInitialized;
        private static final AuthorizeCredentialMigrationResponse DEFAULT_INSTANCE = new AuthorizeCredentialMigrationResponse();
        private static final Parser<AuthorizeCredentialMigrationResponse> PARSER = new AbstractParser<AuthorizeCredentialMigrationResponse>() {
            @Override
            public AuthorizeCredentialMigrationResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new AuthorizeCredentialMigrationResponse(input, extensionRegistry);
            }
        };

        private AuthorizeCredentialMigrationResponse(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
        }

        private AuthorizeCredentialMigrationResponse() {
            this.memoizedIsInitialized = (byte) -1;
            this.exception_ = "";
            this.friendlyErrorMessage_ = "";
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new AuthorizeCredentialMigrationResponse();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private AuthorizeCredentialMigrationResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            this.authorizationSuccessful_ = input.readBool();
                            break;
                        case 16:
                            this.errorCode_ = input.readInt32();
                            break;
                        case 26:
                            String s = input.readStringRequireUtf8();
                            this.exception_ = s;
                            break;
                        case 34:
                            String s2 = input.readStringRequireUtf8();
                            this.friendlyErrorMessage_ = s2;
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(AuthorizeCredentialMigrationResponse.class, Builder.class);
        }

        @Override
        public boolean getAuthorizationSuccessful() {
            return this.authorizationSuccessful_;
        }

        @Override
        public int getErrorCode() {
            return this.errorCode_;
        }

        @Override
        public String getException() {
            Object ref = this.exception_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.exception_ = s;
            return s;
        }

        @Override
        public ByteString getExceptionBytes() {
            Object ref = this.exception_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.exception_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public String getFriendlyErrorMessage() {
            Object ref = this.friendlyErrorMessage_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.friendlyErrorMessage_ = s;
            return s;
        }

        @Override
        public ByteString getFriendlyErrorMessageBytes() {
            Object ref = this.friendlyErrorMessage_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.friendlyErrorMessage_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.authorizationSuccessful_) {
                output.writeBool(1, this.authorizationSuccessful_);
            }
            if (this.errorCode_ != 0) {
                output.writeInt32(2, this.errorCode_);
            }
            if (!getExceptionBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, this.exception_);
            }
            if (!getFriendlyErrorMessageBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 4, this.friendlyErrorMessage_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if (this.authorizationSuccessful_) {
                size2 = 0 + CodedOutputStream.computeBoolSize(1, this.authorizationSuccessful_);
            }
            if (this.errorCode_ != 0) {
                size2 += CodedOutputStream.computeInt32Size(2, this.errorCode_);
            }
            if (!getExceptionBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(3, this.exception_);
            }
            if (!getFriendlyErrorMessageBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(4, this.friendlyErrorMessage_);
            }
            int size3 = size2 + this.unknownFields.getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof AuthorizeCredentialMigrationResponse)) {
                return super.equals(obj);
            }
            AuthorizeCredentialMigrationResponse other = (AuthorizeCredentialMigrationResponse) obj;
            if (getAuthorizationSuccessful() != other.getAuthorizationSuccessful() || getErrorCode() != other.getErrorCode() || !getException().equals(other.getException()) || !getFriendlyErrorMessage().equals(other.getFriendlyErrorMessage()) || !this.unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = this.memoizedHashCode;
            if (hash != 0) {
                return hash;
            }
            hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + 1;
            hash = (53 * hash) + Internal.hashBoolean(getAuthorizationSuccessful());
            hash = (37 * hash) + 2;
            hash = (53 * hash) + getErrorCode();
            hash = (37 * hash) + 3;
            hash = (53 * hash) + getException().hashCode();
            hash = (37 * hash) + 4;
            hash = (53 * hash) + getFriendlyErrorMessage().hashCode();
            hash = (29 * hash) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(InputStream input) throws IOException {
            return (AuthorizeCredentialMigrationResponse) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (AuthorizeCredentialMigrationResponse) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationResponse parseDelimitedFrom(InputStream input) throws IOException {
            return (AuthorizeCredentialMigrationResponse) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static AuthorizeCredentialMigrationResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (AuthorizeCredentialMigrationResponse) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(CodedInputStream input) throws IOException {
            return (AuthorizeCredentialMigrationResponse) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static AuthorizeCredentialMigrationResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (AuthorizeCredentialMigrationResponse) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(AuthorizeCredentialMigrationResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements AuthorizeCredentialMigrationResponseOrBuilder {
            private boolean authorizationSuccessful_;
            private int errorCode_;
            private Object exception_;
            private Object friendlyErrorMessage_;

            public static final Descriptors.Descriptor getDescriptor() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(AuthorizeCredentialMigrationResponse.class, Builder.class);
            }

            private Builder() {
                this.exception_ = "";
                this.friendlyErrorMessage_ = "";
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.exception_ = "";
                this.friendlyErrorMessage_ = "";
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = AuthorizeCredentialMigrationResponse.alwaysUseFieldBuilders;
            }

            @Override
            public Builder clear() {
                super.clear();
                this.authorizationSuccessful_ = false;
                this.errorCode_ = 0;
                this.exception_ = "";
                this.friendlyErrorMessage_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_AuthorizeCredentialMigrationResponse_descriptor;
            }

            @Override
            public AuthorizeCredentialMigrationResponse getDefaultInstanceForType() {
                return AuthorizeCredentialMigrationResponse.getDefaultInstance();
            }

            @Override
            public AuthorizeCredentialMigrationResponse build() {
                AuthorizeCredentialMigrationResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((Message) result);
                }
                return result;
            }

            @Override
            public AuthorizeCredentialMigrationResponse buildPartial() {
                AuthorizeCredentialMigrationResponse result = new AuthorizeCredentialMigrationResponse(this);
                result.authorizationSuccessful_ = this.authorizationSuccessful_;
                result.errorCode_ = this.errorCode_;
                result.exception_ = this.exception_;
                result.friendlyErrorMessage_ = this.friendlyErrorMessage_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            @Override
            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            @Override
            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof AuthorizeCredentialMigrationResponse) {
                    return mergeFrom((AuthorizeCredentialMigrationResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(AuthorizeCredentialMigrationResponse other) {
                if (other == AuthorizeCredentialMigrationResponse.getDefaultInstance()) {
                    return this;
                }
                if (other.getAuthorizationSuccessful()) {
                    setAuthorizationSuccessful(other.getAuthorizationSuccessful());
                }
                if (other.getErrorCode() != 0) {
                    setErrorCode(other.getErrorCode());
                }
                if (!other.getException().isEmpty()) {
                    this.exception_ = other.exception_;
                    onChanged();
                }
                if (!other.getFriendlyErrorMessage().isEmpty()) {
                    this.friendlyErrorMessage_ = other.friendlyErrorMessage_;
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                AuthorizeCredentialMigrationResponse parsedMessage = null;
                try {
                    parsedMessage = (AuthorizeCredentialMigrationResponse) AuthorizeCredentialMigrationResponse.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (AuthorizeCredentialMigrationResponse) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public boolean getAuthorizationSuccessful() {
                return this.authorizationSuccessful_;
            }

            public Builder setAuthorizationSuccessful(boolean value) {
                this.authorizationSuccessful_ = value;
                onChanged();
                return this;
            }

            public Builder clearAuthorizationSuccessful() {
                this.authorizationSuccessful_ = false;
                onChanged();
                return this;
            }

            @Override
            public int getErrorCode() {
                return this.errorCode_;
            }

            public Builder setErrorCode(int value) {
                this.errorCode_ = value;
                onChanged();
                return this;
            }

            public Builder clearErrorCode() {
                this.errorCode_ = 0;
                onChanged();
                return this;
            }

            @Override
            public String getException() {
                Object ref = this.exception_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.exception_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getExceptionBytes() {
                Object ref = this.exception_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.exception_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setException(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.exception_ = value;
                onChanged();
                return this;
            }

            public Builder clearException() {
                this.exception_ = AuthorizeCredentialMigrationResponse.getDefaultInstance().getException();
                onChanged();
                return this;
            }

            public Builder setExceptionBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationResponse.checkByteStringIsUtf8(value);
                this.exception_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getFriendlyErrorMessage() {
                Object ref = this.friendlyErrorMessage_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.friendlyErrorMessage_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getFriendlyErrorMessageBytes() {
                Object ref = this.friendlyErrorMessage_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.friendlyErrorMessage_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setFriendlyErrorMessage(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.friendlyErrorMessage_ = value;
                onChanged();
                return this;
            }

            public Builder clearFriendlyErrorMessage() {
                this.friendlyErrorMessage_ = AuthorizeCredentialMigrationResponse.getDefaultInstance().getFriendlyErrorMessage();
                onChanged();
                return this;
            }

            public Builder setFriendlyErrorMessageBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                AuthorizeCredentialMigrationResponse.checkByteStringIsUtf8(value);
                this.friendlyErrorMessage_ = value;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        public static AuthorizeCredentialMigrationResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<AuthorizeCredentialMigrationResponse> parser() {
            return PARSER;
        }

        @Override
        public Parser<AuthorizeCredentialMigrationResponse> getParserForType() {
            return PARSER;
        }

        @Override
        public AuthorizeCredentialMigrationResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public static final class CancelCredentialMigrationsRequest extends GeneratedMessageV3 implements CancelCredentialMigrationsRequestOrBuilder {
        private static final long serialVersionUID = 0;
        public static final int SOURCE_SITE_URL_NAMESPACE_FIELD_NUMBER = 1;
        private volatile Object sourceSiteUrlNamespace_;
        private byte memoizedIsInitialized;
        private static final CancelCredentialMigrationsRequest DEFAULT_INSTANCE = new CancelCredentialMigrationsRequest();
        private static final Parser<CancelCredentialMigrationsRequest> PARSER = new AbstractParser<CancelCredentialMigrationsRequest>() {
            @Override
            public CancelCredentialMigrationsRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new CancelCredentialMigrationsRequest(input, extensionRegistry);
            }
        };

        private CancelCredentialMigrationsRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
        }

        private CancelCredentialMigrationsRequest() {
            this.memoizedIsInitialized = (byte) -1;
            this.sourceSiteUrlNamespace_ = "";
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new CancelCredentialMigrationsRequest();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private CancelCredentialMigrationsRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10:
                            String s = input.readStringRequireUtf8();
                            this.sourceSiteUrlNamespace_ = s;
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(CancelCredentialMigrationsRequest.class, Builder.class);
        }

        @Override
        public String getSourceSiteUrlNamespace() {
            Object ref = this.sourceSiteUrlNamespace_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.sourceSiteUrlNamespace_ = s;
            return s;
        }

        @Override
        public ByteString getSourceSiteUrlNamespaceBytes() {
            Object ref = this.sourceSiteUrlNamespace_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.sourceSiteUrlNamespace_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!getSourceSiteUrlNamespaceBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 1, this.sourceSiteUrlNamespace_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if (!getSourceSiteUrlNamespaceBytes().isEmpty()) {
                size2 = 0 + GeneratedMessageV3.computeStringSize(1, this.sourceSiteUrlNamespace_);
            }
            int size3 = size2 + this.unknownFields.getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CancelCredentialMigrationsRequest)) {
                return super.equals(obj);
            }
            CancelCredentialMigrationsRequest other = (CancelCredentialMigrationsRequest) obj;
            if (!getSourceSiteUrlNamespace().equals(other.getSourceSiteUrlNamespace()) || !this.unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = this.memoizedHashCode;
            if (hash != 0) {
                return hash;
            }
            int hash2 = (19 * 41) + getDescriptor().hashCode();
            this.memoizedHashCode = (29 * ((53 * ((37 * hash2) + 1)) + getSourceSiteUrlNamespace().hashCode())) + this.unknownFields.hashCode();
            return this.memoizedHashCode;
        }

        public static CancelCredentialMigrationsRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CancelCredentialMigrationsRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CancelCredentialMigrationsRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CancelCredentialMigrationsRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CancelCredentialMigrationsRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CancelCredentialMigrationsRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CancelCredentialMigrationsRequest parseFrom(InputStream input) throws IOException {
            return (CancelCredentialMigrationsRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static CancelCredentialMigrationsRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CancelCredentialMigrationsRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CancelCredentialMigrationsRequest parseDelimitedFrom(InputStream input) throws IOException {
            return (CancelCredentialMigrationsRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static CancelCredentialMigrationsRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CancelCredentialMigrationsRequest) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CancelCredentialMigrationsRequest parseFrom(CodedInputStream input) throws IOException {
            return (CancelCredentialMigrationsRequest) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static CancelCredentialMigrationsRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CancelCredentialMigrationsRequest) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CancelCredentialMigrationsRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements CancelCredentialMigrationsRequestOrBuilder {
            private Object sourceSiteUrlNamespace_;

            public static final Descriptors.Descriptor getDescriptor() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(CancelCredentialMigrationsRequest.class, Builder.class);
            }

            private Builder() {
                this.sourceSiteUrlNamespace_ = "";
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.sourceSiteUrlNamespace_ = "";
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = CancelCredentialMigrationsRequest.alwaysUseFieldBuilders;
            }

            @Override
            public Builder clear() {
                super.clear();
                this.sourceSiteUrlNamespace_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsRequest_descriptor;
            }

            @Override
            public CancelCredentialMigrationsRequest getDefaultInstanceForType() {
                return CancelCredentialMigrationsRequest.getDefaultInstance();
            }

            @Override
            public CancelCredentialMigrationsRequest build() {
                CancelCredentialMigrationsRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((Message) result);
                }
                return result;
            }

            @Override
            public CancelCredentialMigrationsRequest buildPartial() {
                CancelCredentialMigrationsRequest result = new CancelCredentialMigrationsRequest(this);
                result.sourceSiteUrlNamespace_ = this.sourceSiteUrlNamespace_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            @Override
            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            @Override
            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CancelCredentialMigrationsRequest) {
                    return mergeFrom((CancelCredentialMigrationsRequest) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(CancelCredentialMigrationsRequest other) {
                if (other == CancelCredentialMigrationsRequest.getDefaultInstance()) {
                    return this;
                }
                if (!other.getSourceSiteUrlNamespace().isEmpty()) {
                    this.sourceSiteUrlNamespace_ = other.sourceSiteUrlNamespace_;
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                CancelCredentialMigrationsRequest parsedMessage = null;
                try {
                    parsedMessage = (CancelCredentialMigrationsRequest) CancelCredentialMigrationsRequest.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CancelCredentialMigrationsRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public String getSourceSiteUrlNamespace() {
                Object ref = this.sourceSiteUrlNamespace_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.sourceSiteUrlNamespace_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getSourceSiteUrlNamespaceBytes() {
                Object ref = this.sourceSiteUrlNamespace_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.sourceSiteUrlNamespace_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setSourceSiteUrlNamespace(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.sourceSiteUrlNamespace_ = value;
                onChanged();
                return this;
            }

            public Builder clearSourceSiteUrlNamespace() {
                this.sourceSiteUrlNamespace_ = CancelCredentialMigrationsRequest.getDefaultInstance().getSourceSiteUrlNamespace();
                onChanged();
                return this;
            }

            public Builder setSourceSiteUrlNamespaceBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                CancelCredentialMigrationsRequest.checkByteStringIsUtf8(value);
                this.sourceSiteUrlNamespace_ = value;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        public static CancelCredentialMigrationsRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CancelCredentialMigrationsRequest> parser() {
            return PARSER;
        }

        @Override
        public Parser<CancelCredentialMigrationsRequest> getParserForType() {
            return PARSER;
        }

        @Override
        public CancelCredentialMigrationsRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public static final class CancelCredentialMigrationsResponse extends GeneratedMessageV3 implements CancelCredentialMigrationsResponseOrBuilder {
        private static final long serialVersionUID = 0;
        public static final int CANCELLATIONSUCCESSFUL_FIELD_NUMBER = 1;
        private boolean cancellationSuccessful_;
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        private int errorCode_;
        public static final int EXCEPTION_FIELD_NUMBER = 3;
        private volatile Object exception_;
        public static final int FRIENDLYERRORMESSAGE_FIELD_NUMBER = 4;
        private volatile Object friendlyErrorMessage_;
        private byte memoizedIsInitialized;
        private static final CancelCredentialMigrationsResponse DEFAULT_INSTANCE = new CancelCredentialMigrationsResponse();
        private static final Parser<CancelCredentialMigrationsResponse> PARSER = new AbstractParser<CancelCredentialMigrationsResponse>() {
            @Override
            public CancelCredentialMigrationsResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new CancelCredentialMigrationsResponse(input, extensionRegistry);
            }
        };

        private CancelCredentialMigrationsResponse(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
        }

        private CancelCredentialMigrationsResponse() {
            this.memoizedIsInitialized = (byte) -1;
            this.exception_ = "";
            this.friendlyErrorMessage_ = "";
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new CancelCredentialMigrationsResponse();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private CancelCredentialMigrationsResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            this.cancellationSuccessful_ = input.readBool();
                            break;
                        case 16:
                            this.errorCode_ = input.readInt32();
                            break;
                        case 26:
                            String s = input.readStringRequireUtf8();
                            this.exception_ = s;
                            break;
                        case 34:
                            String s2 = input.readStringRequireUtf8();
                            this.friendlyErrorMessage_ = s2;
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CancelCredentialMigrationsResponse.class, Builder.class);
        }

        @Override
        public boolean getCancellationSuccessful() {
            return this.cancellationSuccessful_;
        }

        @Override
        public int getErrorCode() {
            return this.errorCode_;
        }

        @Override
        public String getException() {
            Object ref = this.exception_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.exception_ = s;
            return s;
        }

        @Override
        public ByteString getExceptionBytes() {
            Object ref = this.exception_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.exception_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public String getFriendlyErrorMessage() {
            Object ref = this.friendlyErrorMessage_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            this.friendlyErrorMessage_ = s;
            return s;
        }

        @Override
        public ByteString getFriendlyErrorMessageBytes() {
            Object ref = this.friendlyErrorMessage_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.friendlyErrorMessage_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.cancellationSuccessful_) {
                output.writeBool(1, this.cancellationSuccessful_);
            }
            if (this.errorCode_ != 0) {
                output.writeInt32(2, this.errorCode_);
            }
            if (!getExceptionBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, this.exception_);
            }
            if (!getFriendlyErrorMessageBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 4, this.friendlyErrorMessage_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if (this.cancellationSuccessful_) {
                size2 = 0 + CodedOutputStream.computeBoolSize(1, this.cancellationSuccessful_);
            }
            if (this.errorCode_ != 0) {
                size2 += CodedOutputStream.computeInt32Size(2, this.errorCode_);
            }
            if (!getExceptionBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(3, this.exception_);
            }
            if (!getFriendlyErrorMessageBytes().isEmpty()) {
                size2 += GeneratedMessageV3.computeStringSize(4, this.friendlyErrorMessage_);
            }
            int size3 = size2 + this.unknownFields.getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CancelCredentialMigrationsResponse)) {
                return super.equals(obj);
            }
            CancelCredentialMigrationsResponse other = (CancelCredentialMigrationsResponse) obj;
            if (getCancellationSuccessful() != other.getCancellationSuccessful() || getErrorCode() != other.getErrorCode() || !getException().equals(other.getException()) || !getFriendlyErrorMessage().equals(other.getFriendlyErrorMessage()) || !this.unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = this.memoizedHashCode;
            if (hash != 0) {
                return hash;
            }
            hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + 1;
            hash = (53 * hash) + Internal.hashBoolean(getCancellationSuccessful());
            hash = (37 * hash) + 2;
            hash = (53 * hash) + getErrorCode();
            hash = (37 * hash) + 3;
            hash = (53 * hash) + getException().hashCode();
            hash = (37 * hash) + 4;
            hash = (53 * hash) + getFriendlyErrorMessage().hashCode();
            hash = (29 * hash) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        public static CancelCredentialMigrationsResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CancelCredentialMigrationsResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CancelCredentialMigrationsResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CancelCredentialMigrationsResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CancelCredentialMigrationsResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CancelCredentialMigrationsResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CancelCredentialMigrationsResponse parseFrom(InputStream input) throws IOException {
            return (CancelCredentialMigrationsResponse) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static CancelCredentialMigrationsResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CancelCredentialMigrationsResponse) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CancelCredentialMigrationsResponse parseDelimitedFrom(InputStream input) throws IOException {
            return (CancelCredentialMigrationsResponse) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static CancelCredentialMigrationsResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CancelCredentialMigrationsResponse) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CancelCredentialMigrationsResponse parseFrom(CodedInputStream input) throws IOException {
            return (CancelCredentialMigrationsResponse) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static CancelCredentialMigrationsResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CancelCredentialMigrationsResponse) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CancelCredentialMigrationsResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements CancelCredentialMigrationsResponseOrBuilder {
            private boolean cancellationSuccessful_;
            private int errorCode_;
            private Object exception_;
            private Object friendlyErrorMessage_;

            public static final Descriptors.Descriptor getDescriptor() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CancelCredentialMigrationsResponse.class, Builder.class);
            }

            private Builder() {
                this.exception_ = "";
                this.friendlyErrorMessage_ = "";
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.exception_ = "";
                this.friendlyErrorMessage_ = "";
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = CancelCredentialMigrationsResponse.alwaysUseFieldBuilders;
            }

            @Override
            public Builder clear() {
                super.clear();
                this.cancellationSuccessful_ = false;
                this.errorCode_ = 0;
                this.exception_ = "";
                this.friendlyErrorMessage_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return ContentMigrationAuthorizationServiceOuterClass.internal_static_com_elverel_domain_content_migrations_grpc_CancelCredentialMigrationsResponse_descriptor;
            }

            @Override
            public CancelCredentialMigrationsResponse getDefaultInstanceForType() {
                return CancelCredentialMigrationsResponse.getDefaultInstance();
            }

            @Override
            public CancelCredentialMigrationsResponse build() {
                CancelCredentialMigrationsResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((Message) result);
                }
                return result;
            }

            @Override
            public CancelCredentialMigrationsResponse buildPartial() {
                CancelCredentialMigrationsResponse result = new CancelCredentialMigrationsResponse(this);
                result.cancellationSuccessful_ = this.cancellationSuccessful_;
                result.errorCode_ = this.errorCode_;
                result.exception_ = this.exception_;
                result.friendlyErrorMessage_ = this.friendlyErrorMessage_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return (Builder) super.clone();
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            @Override
            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            @Override
            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CancelCredentialMigrationsResponse) {
                    return mergeFrom((CancelCredentialMigrationsResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(CancelCredentialMigrationsResponse other) {
                if (other == CancelCredentialMigrationsResponse.getDefaultInstance()) {
                    return this;
                }
                if (other.getCancellationSuccessful()) {
                    setCancellationSuccessful(other.getCancellationSuccessful());
                }
                if (other.getErrorCode() != 0) {
                    setErrorCode(other.getErrorCode());
                }
                if (!other.getException().isEmpty()) {
                    this.exception_ = other.exception_;
                    onChanged();
                }
                if (!other.getFriendlyErrorMessage().isEmpty()) {
                    this.friendlyErrorMessage_ = other.friendlyErrorMessage_;
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                CancelCredentialMigrationsResponse parsedMessage = null;
                try {
                    parsedMessage = (CancelCredentialMigrationsResponse) CancelCredentialMigrationsResponse.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CancelCredentialMigrationsResponse) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public boolean getCancellationSuccessful() {
                return this.cancellationSuccessful_;
            }

            public Builder setCancellationSuccessful(boolean value) {
                this.cancellationSuccessful_ = value;
                onChanged();
                return this;
            }

            public Builder clearCancellationSuccessful() {
                this.cancellationSuccessful_ = false;
                onChanged();
                return this;
            }

            @Override
            public int getErrorCode() {
                return this.errorCode_;
            }

            public Builder setErrorCode(int value) {
                this.errorCode_ = value;
                onChanged();
                return this;
            }

            public Builder clearErrorCode() {
                this.errorCode_ = 0;
                onChanged();
                return this;
            }

            @Override
            public String getException() {
                Object ref = this.exception_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.exception_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getExceptionBytes() {
                Object ref = this.exception_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.exception_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setException(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.exception_ = value;
                onChanged();
                return this;
            }

            public Builder clearException() {
                this.exception_ = CancelCredentialMigrationsResponse.getDefaultInstance().getException();
                onChanged();
                return this;
            }

            public Builder setExceptionBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                CancelCredentialMigrationsResponse.checkByteStringIsUtf8(value);
                this.exception_ = value;
                onChanged();
                return this;
            }

            @Override
            public String getFriendlyErrorMessage() {
                Object ref = this.friendlyErrorMessage_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.friendlyErrorMessage_ = s;
                    return s;
                }
                return (String) ref;
            }

            @Override
            public ByteString getFriendlyErrorMessageBytes() {
                Object ref = this.friendlyErrorMessage_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.friendlyErrorMessage_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setFriendlyErrorMessage(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.friendlyErrorMessage_ = value;
                onChanged();
                return this;
            }

            public Builder clearFriendlyErrorMessage() {
                this.friendlyErrorMessage_ = CancelCredentialMigrationsResponse.getDefaultInstance().getFriendlyErrorMessage();
                onChanged();
                return this;
            }

            public Builder setFriendlyErrorMessageBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                CancelCredentialMigrationsResponse.checkByteStringIsUtf8(value);
                this.friendlyErrorMessage_ = value;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        public static CancelCredentialMigrationsResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CancelCredentialMigrationsResponse> parser() {
            return PARSER;
        }

        @Override
        public Parser<CancelCredentialMigrationsResponse> getParserForType() {
            return PARSER;
        }

        @Override
        public CancelCredentialMigrationsResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }
}
