/*
 * Immutable model of one entry in a Bazel query response: a target type and its rule, whose
 * attributes hold typed values in separate nullable fields. Lombok @Value generates getters, but
 * AccessLevel.NONE suppresses most of them, so only getRule and RuleSpec.getName are exposed.
 * Jackson annotations map fields whose names differ from the JSON keys.
 */
package io.moderne.cli.modjava.commands.bazel;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

@Value
public class BazelQueryResponse {
    @Getter(AccessLevel.NONE)
    String type;
    RuleSpec rule;

    @Value
    public static class RuleSpec {
        String name;

        @Getter(AccessLevel.NONE)
        String ruleClass;

        @Getter(AccessLevel.NONE)
        String location;

        @Getter(AccessLevel.NONE)
        @JsonProperty("attribute")
        List<RuleAttribute> attributes;

        @Getter(AccessLevel.NONE)
        @JsonProperty("ruleInput")
        List<String> ruleInputs;

        @Getter(AccessLevel.NONE)
        @JsonProperty("ruleOutput")
        List<String> ruleOutputs;
    }

    @Value
    public static class RuleAttribute {
        @Getter(AccessLevel.NONE)
        String name;

        @Getter(AccessLevel.NONE)
        String type;

        @Getter(AccessLevel.NONE)
        @Nullable
        Boolean explicitlySpecified;

        /**
         * Bound to the JSON key "nodep".
         */
        @Getter(AccessLevel.NONE)
        @Nullable
        @JsonProperty("nodep")
        Boolean noDep;

        /**
         * These value fields are boxed and nullable, so a missing JSON field stays distinct from
         * false or zero.
         */
        @Getter(AccessLevel.NONE)
        @Nullable
        Boolean booleanValue;

        @Getter(AccessLevel.NONE)
        @Nullable
        String stringValue;

        @Getter(AccessLevel.NONE)
        @Nullable
        Integer intValue;
    }
}
