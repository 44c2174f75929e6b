package ru.almedor.api.exceptions;

import android.content.Context;

/**
 * Exception carrying an Error kind plus optional details; getDescription turns both into display
 * text.
 */
public class IBError extends Exception {
    public enum Error {
        GeneralProblem,
        UpperLevelNestedProblem,
        APIAlreadyInitialized,
        APIInitializationProblem,
        ZoneMonitoringProblem,
        LocationCalculatorCreationProblem,
        DataPreparationProblem,
        LocationDeterminationProblem,
        UnsupportedConfiguration,
    }

    private Error _error;
    private String _details;

    public IBError(Error error, String details) {
        super(details);
        _details = details;
        _error = error;
    }

    public IBError(Error error) {
        super("");
        _details = "";
        _error = error;
    }

    public Error getError() {
        return  _error;
    }

    public String getDetails() {
        return _details;
    }

    /**
     * Looks up the string resource "error_" + constant name in package ru.almedor.ibfinder, e.g.
     * "error_GeneralProblem". Falls back to the bare constant name when no resource exists, and
     * appends " : details" only when details are non-empty.
     */
    public String getDescription(Context context) {
        String result;

        String resName = "error_" + _error.toString();

        int resId = context.getResources().getIdentifier(resName, "string", "ru.almedor.ibfinder");
        if( resId == 0) {
            result = _error.toString();
        } else {
            result = context.getString(resId);
        }

        if (_details.isEmpty() == false) {
            result += " : " + _details;
        }

        return result;
    }
}
