package com.dalroto.model;

/**
 * One field of a completed form with the answer given to it.
 */
public class FormAnswer {

    private String field;
    private String answer;

    public FormAnswer(String field, String answer) {
        this.field = field;
        this.answer = answer;
    }

    public String getField() {
        return field;
    }

    public String getAnswer() {
        return answer;
    }
}
