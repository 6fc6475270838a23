/*
 * Tests how data-update job parameters are saved to JSON and read back through the serializer's
 * static functions. A condition tree, an upsert action and a source artifact are built and
 * serialized, and the result is read back. The test checks nested fields and that writing the
 * result again gives exactly the same text. Failures on both sides come out as RuntimeExceptions
 * that wrap Jackson's JsonProcessingException, and the enums' of() parsers accept only their exact
 * short names.
 */
package com.elverel.parts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.elverel.domain.extracts.dataupdate.HyperDataUpdateJobParams;
import com.elverel.domain.extracts.dataupdate.SourceArtifact;
import com.elverel.domain.extracts.dataupdate.SourceFileType;
import com.elverel.domain.extracts.dataupdate.util.ConditionOperator;
import com.elverel.domain.extracts.dataupdate.util.ConstType;
import com.elverel.domain.extracts.dataupdate.util.HyperDataUpdateAction;
import com.elverel.domain.extracts.dataupdate.util.HyperDataUpdateCondition;
import com.elverel.domain.extracts.dataupdate.util.HyperDataUpdateConstCondition;
import com.elverel.domain.extracts.dataupdate.util.UpdateActionType;
import com.fasterxml.jackson.core.JsonProcessingException;

import static com.elverel.domain.extracts.dataupdate.util.HyperDataUpdateJobParamsSerializer.deserializeHyperDataUpdateJobParams;
import static com.elverel.domain.extracts.dataupdate.util.HyperDataUpdateJobParamsSerializer.serializeHyperDataUpdateJobParams;

/** P03: data-update job parameters saved and loaded as JSON. */
class HyperDataUpdateJsonTest
{
    @Test
    void paramsRoundTripThroughJson()
    {
        // The tree is an AND of two args: an EQUALS built by the constructor from "id" and "id",
        // and a GREATER that compares column "n" with the integer constant "5".
        HyperDataUpdateCondition cond = new HyperDataUpdateCondition().setOp(ConditionOperator.AND).setArgs(List.of(
            new HyperDataUpdateCondition(ConditionOperator.EQUALS, "id", "id"),
            new HyperDataUpdateCondition().setOp(ConditionOperator.GREATER).setSourceCol("n")
                .setConst(new HyperDataUpdateConstCondition(ConstType.INTEGER, "5"))));
        HyperDataUpdateAction action = new HyperDataUpdateAction(UpdateActionType.UPSERT, "f.hyper", "fid", "Extract", "src", "Extract", "dst", cond);
        SourceArtifact artifact = new SourceArtifact(SourceArtifact.StorageType.SOS_EXTRACT, "sos-1", "f.hyper", SourceFileType.HYPER);
        // Connection luid "luid-1" and user id 42 are checked again after the round trip.
        String json = serializeHyperDataUpdateJobParams(new HyperDataUpdateJobParams("luid-1", 42, List.of(action), List.of(artifact)));

        HyperDataUpdateJobParams back = deserializeHyperDataUpdateJobParams(json);
        assertEquals("luid-1", back.getConnectionLuid());
        assertEquals(42, back.getUserId());
        HyperDataUpdateAction a = back.getActions().get(0);
        assertEquals(UpdateActionType.UPSERT, a.getAction());
        assertEquals("dst", a.getTargetTable());
        // Args keep their order, so the EQUALS clause is still at index 0.
        assertEquals(ConditionOperator.EQUALS, a.getCondition().getArgs().get(0).getOp());
        // The constant stays the string "5" even though its type is INTEGER.
        assertEquals("5", a.getCondition().getArgs().get(1).getConst().getValue());
        assertEquals(SourceFileType.HYPER, back.getSourceArtifacts().get(0).type);
        // Writing the result again must give identical text, so no field may be lost or reordered
        // in the round trip.
        assertEquals(json, serializeHyperDataUpdateJobParams(back));
        // The action type is written by name, as the string "UPSERT".
        assertTrue(json.contains("\"UPSERT\""), json);
    }

    @Test
    void badJsonAndUnwritableParamsFail()
    {
        // Malformed JSON is not returned as null; it throws a RuntimeException whose cause is a
        // JsonProcessingException.
        RuntimeException bad = assertThrows(RuntimeException.class, () -> deserializeHyperDataUpdateJobParams("{not json"));
        assertInstanceOf(JsonProcessingException.class, bad.getCause());
        // A default-constructed params object cannot be written and fails with the same kind of
        // wrapped cause.
        RuntimeException e = assertThrows(RuntimeException.class, () -> serializeHyperDataUpdateJobParams(new HyperDataUpdateJobParams()));
        assertInstanceOf(JsonProcessingException.class, e.getCause());
    }

    @Test
    void opNamesAreExact()
    {
        // of() takes lowercase short names such as "lte", "datetime" and "replace"; a symbol, a
        // capitalized name and null are all refused.
        assertEquals(ConditionOperator.LESS_OR_EQUAL, ConditionOperator.of("lte"));
        assertEquals(ConstType.DATETIME, ConstType.of("datetime"));
        assertEquals(UpdateActionType.REPLACE, UpdateActionType.of("replace"));
        assertThrows(IllegalArgumentException.class, () -> ConditionOperator.of("<="));
        assertThrows(IllegalArgumentException.class, () -> ConstType.of("Integer"));
        assertThrows(IllegalArgumentException.class, () -> UpdateActionType.of(null));
    }
}
