/*
 * Stores string parameters in a two-level map, keyed first by group and then by parameter name.
 * Each public method rejects a null group or name, then reaches the inner map through getGroupMap,
 * which creates it only for writes. All three public methods synchronize on the instance.
 */
package ru.lorvimex.tds.sdk.service;

import java.util.HashMap;
import java.util.Map;

import t4.InvalidInputException;
import t4.ParameterStore;

/**
 * Default implementation of the configuration parameters holder interface.
 */
public final class ConfigParameters implements ParameterStore {


    /**
     * group -> (paramName -> value)
     */
    public final Map<String, Map<String, String>> groups = new HashMap<>();


    /**
     * The group is checked first, so when both are null the group message is thrown.
     */
    private void checkGroupParamName(
            final String group,
            final String paramName) {

        if (group == null) {
            throw new InvalidInputException("Group can not be null");
        } else if (paramName == null) {
            throw new InvalidInputException("Parameter name can not be null");
        }
    }


    /**
     * Returns null for an unknown group when autoCreate is false, so reads and removals never add
     * empty groups.
     */
    private Map<String, String> getGroupMap(
            final String group,
            final boolean autoCreate) {

        final Map<String, String> result;

        if (groups.containsKey(group)) {

            result = groups.get(group);

        } else if (autoCreate) {

            result = new HashMap<>();
            groups.put(group, result);

        } else {

            result = null;
        }

        return result;
    }


    @Override
    public synchronized void addParam(
            final String group,
            final String paramName,
            final String value) throws InvalidInputException {

        checkGroupParamName(group, paramName);

        if (value == null) {
            throw new InvalidInputException("Parameter value can not be null");
        }

        // A repeated name in the same group overwrites the earlier value.
        getGroupMap(group, true).put(paramName, value);
    }


    @Override
    public synchronized String getParamValue(
            final String group,
            final String paramName) throws InvalidInputException {

        checkGroupParamName(group, paramName);

        String result = null;

        final Map<String, String> groupParams = getGroupMap(group, false);

        if (groupParams != null) {
            result = groupParams.get(paramName);
        }

        // Null means that either the group or the parameter is absent; the two cases are not told
        // apart.
        return result;
    }


    public synchronized String removeParam(
            final String group,
            final String paramName) throws InvalidInputException {

        checkGroupParamName(group, paramName);

        String result = null;

        final Map<String, String> groupParams = getGroupMap(group, false);

        if (groupParams != null) {

            result = groupParams.remove(paramName);

            // Clean up group if empty
            if (groupParams.size() == 0) {
                // Dropping the emptied group keeps every inner map non-empty, as long as groups is
                // only changed through these methods.
                groups.remove(group);
            }
        }

        return result;
    }
}
