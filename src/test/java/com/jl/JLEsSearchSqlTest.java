package com.jl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import com.jl.stub.EsStub;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JLEsSearchSqlTest {

    /**
     * The same port that BookServiceTest uses; EsStub.start returns early once a node is running,
     * so both test classes share one node in a single JVM.
     */
    static final int PORT = 9250;

    private static RestClient client;

    private final PrintStream stdout = System.out;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void startNode() {
        EsStub.start(PORT);
        client = builder().build();
    }

    private static RestClientBuilder builder() {
        return RestClient.builder(new HttpHost("localhost", PORT));
    }

    @BeforeEach
    void putPeople() throws IOException {
        for (String person : new String[] {"{\"name\":\"ann\",\"age\":30}", "{\"name\":\"bob\",\"age\":40}"}) {
            Request request = new Request("POST", "/people/_doc");
            // refresh=true makes each document searchable before the request returns; without it a
            // query right after setup could find no rows.
            request.addParameter("refresh", "true");
            request.setJsonEntity(person);
            client.performRequest(request);
        }
        // Output is redirected only after seeding, so the buffer holds nothing but what the method
        // under test prints; autoflush makes every println reach the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void dropPeople() throws IOException {
        System.setOut(stdout);
        client.performRequest(new Request("DELETE", "/people*"));
    }

    /**
     * trim drops the final line break, so a single printed row compares equal to the bare map
     * text.
     */
    private String printed() {
        return out.toString().trim();
    }

    @Test
    void queryPrintsEachMatchingRowAsMap() {
        JLEsSearchSql.query(client, "select name, age from people where name = 'bob'");
        assertEquals("{name=bob, age=40}", printed());
    }

    @Test
    void dropDeletesTheIndexNamedLast() throws IOException {
        JLEsSearchSql.drop(builder(), "drop table people");
        assertEquals("删除成功", printed());
        assertEquals(404, client.performRequest(new Request("HEAD", "/people")).getStatusLine().getStatusCode());
    }

    @Test
    void refusedSqlAndMissingIndexPrintOnlyTheError() {
        JLEsSearchSql.query(client, "update people set age = 1");
        JLEsSearchSql.drop(builder(), "drop table nobody");
        // Splitting on whitespace shows that each failing call printed exactly one error message
        // and nothing else.
        assertArrayEquals(new String[] {"sql或连接错误", "sql或连接错误"}, printed().split("\\s+"));
    }

    @Test
    void mainPromptsAndPrintsTheRows() {
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("select * from people\n".getBytes(StandardCharsets.UTF_8)));
        try {
            // The input ends after one line, so the next prompt finds no line.
            assertThrows(NoSuchElementException.class, () -> JLEsSearchSql.main(new String[] {"localhost", "" + PORT}));
        } finally {
            System.setIn(stdin);
        }
        // The expected text is the first prompt, the two rows as maps, and then the second prompt,
        // which finds no more input.
        assertEquals(String.format("sql： %n%n{name=ann, age=30}%n{name=bob, age=40}%n%n%nsql："), printed());
    }
}
