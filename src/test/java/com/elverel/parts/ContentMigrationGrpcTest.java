/*
 * Tests the content-migration authorization gRPC service end to end over an in-process server and
 * channel, and also tests the generated Cap protobuf enum. Before each test a new server is
 * started under a generated name with a handler that implements only authorize, and a channel
 * connects to that same name. Both use a direct executor, so a blocking call runs the handler
 * without a separate thread pool. One test sends a valid request and a default request through a
 * blocking stub. Another checks the UNIMPLEMENTED default for cancel and a parse failure on bad
 * bytes. The last checks that Cap numbers, descriptors and lookups agree.
 */
package com.elverel.parts;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.elverel.domain.authorization.protobuf.CapOuterClass.Cap;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceGrpc;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceGrpc.ContentMigrationAuthorizationServiceBlockingStub;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

/** P02: the content-migration authorization service over an in-process channel, and the Cap wire enum. */
class ContentMigrationGrpcTest
{
    /**
     * Recreated in start and shut down in stop, so each test gets its own server and channel.
     */
    private Server m_server;
    private ManagedChannel m_channel;

    /** Answers authorize; leaves cancel to the generated UNIMPLEMENTED default. */
    private static final class AuthorizeOnly extends ContentMigrationAuthorizationServiceGrpc.ContentMigrationAuthorizationServiceImplBase
    {
        @Override
        public void authorizeCredentialMigration(AuthorizeCredentialMigrationRequest request,
                                                 StreamObserver<AuthorizeCredentialMigrationResponse> reply)
        {
            // Success depends only on a positive expiration; a default request carries 0 days and
            // is refused.
            boolean ok = request.getAuthorizationExpirationTimeInDays() > 0;
            reply.onNext(AuthorizeCredentialMigrationResponse.newBuilder()
                .setAuthorizationSuccessful(ok)
                .setErrorCode(ok ? 0 : 400)
                .setFriendlyErrorMessage(request.getSourceSiteUrlNamespace() + "->" + request.getDestinationServerUrl())
                .build());
            // A unary call needs onCompleted after its single onNext; without it the blocking stub
            // would keep waiting for the call to finish.
            reply.onCompleted();
        }
    }

    @BeforeEach
    void start() throws Exception
    {
        // A unique name keeps servers from separate test runs from colliding in the in-process
        // registry.
        String name = InProcessServerBuilder.generateName();
        m_server = InProcessServerBuilder.forName(name).directExecutor().addService(new AuthorizeOnly()).build().start();
        // The channel finds the server only through the shared name, so the server must already be
        // started under it.
        m_channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    }

    @AfterEach
    void stop()
    {
        // Both shut down after every test, so no channel or server survives into the next one.
        m_channel.shutdownNow();
        m_server.shutdownNow();
    }

    @Test
    void authorizeRoundTripsThroughTheService()
    {
        ContentMigrationAuthorizationServiceBlockingStub stub = ContentMigrationAuthorizationServiceGrpc.newBlockingStub(m_channel);
        AuthorizeCredentialMigrationResponse reply = stub.authorizeCredentialMigration(AuthorizeCredentialMigrationRequest.newBuilder()
            .setSourceSiteUrlNamespace("sales").setDestinationServerUrl("https://dest").setAuthorizationExpirationTimeInDays(7).build());
        assertTrue(reply.getAuthorizationSuccessful());
        assertEquals("sales->https://dest", reply.getFriendlyErrorMessage());

        // The default instance has empty strings and zero days, so the handler sets ok to false
        // and sets the error code to 400.
        AuthorizeCredentialMigrationResponse refused = stub.authorizeCredentialMigration(AuthorizeCredentialMigrationRequest.getDefaultInstance());
        assertFalse(refused.getAuthorizationSuccessful());
        assertEquals(400, refused.getErrorCode());
    }

    @Test
    void unimplementedMethodAndBadBytes()
    {
        // AuthorizeOnly does not override cancel, so the generated base class fails the call with
        // UNIMPLEMENTED, and the blocking stub throws that status.
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> ContentMigrationAuthorizationServiceGrpc
            .newBlockingStub(m_channel).cancelCredentialMigrations(CancelCredentialMigrationsRequest.newBuilder().setSourceSiteUrlNamespace("s").build()));
        assertEquals(Status.Code.UNIMPLEMENTED, e.getStatus().getCode());
        // Malformed bytes make parseFrom throw instead of returning a partial request.
        assertThrows(InvalidProtocolBufferException.class, () -> AuthorizeCredentialMigrationRequest.parseFrom(new byte[] {10, 5, 'a'}));
    }

    @Test
    void capNumbersAndDescriptorsAgree()
    {
        for (Cap cap : Cap.values())
        {
            // UNRECOGNIZED stands only for unknown wire values and has no number, so getNumber
            // throws for it.
            if (cap == Cap.UNRECOGNIZED)
            {
                assertThrows(IllegalArgumentException.class, cap::getNumber);
                continue;
            }
            // A number and a descriptor must each lead back to the same constant instance.
            assertSame(cap, Cap.forNumber(cap.getNumber()));
            assertSame(cap, Cap.valueOf(cap.getValueDescriptor()));
            assertEquals(cap.name(), cap.getValueDescriptor().getName());
        }
        // The descriptor lists 48 values; Cap.values() also includes UNRECOGNIZED, which the
        // descriptor does not.
        assertEquals(48, Cap.getDescriptor().getValues().size());
        assertSame(Cap.CAN_QUERY_OTHER_USERS, Cap.internalGetValueMap().findValueByNumber(47));
        // No constant has number 48, so forNumber returns null rather than throwing.
        assertNull(Cap.forNumber(48));
    }
}
