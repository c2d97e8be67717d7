/*
 * A plain holder for one FAQ entry. The question is the text QAAdapter shows in each row, and
 * answerUrl is kept alongside it. id and key are set-only.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class QuestionInfo {

    private String id;
    private String key;
    private String question;
    private String answerUrl;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswerUrl() {
        return answerUrl;
    }

    public void setAnswerUrl(String answerUrl) {
        this.answerUrl = answerUrl;
    }
}
