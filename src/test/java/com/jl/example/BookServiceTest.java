package com.jl.example;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchQuery;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.jl.example.BookApp.Book;
import com.jl.example.BookApp.BookService;
import com.jl.stub.EsStub;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;

/**
 * Points Spring's Elasticsearch REST client at port 9250, the port that startNode launches the
 * node on.
 */
@SpringBootTest(properties = "spring.elasticsearch.rest.uris=localhost:9250")
class BookServiceTest {

    @Autowired
    private BookService books;

    @BeforeAll
    static void startNode() {
        // Returns at once if the node is already running, for example when JLEsSearchSqlTest
        // started it in the same JVM.
        EsStub.start(9250);
    }

    @BeforeEach
    void saveBooks() {
        // Clearing first drops anything an earlier test added, such as book 5 or the removals,
        // before the four books are saved again.
        books.remove();
        books.save(Arrays.asList(new Book("1", "Java", 2001), new Book("2", "Spring", 2010),
                new Book("3", "Elasticsearch", 2015), new Book("4", "Spring Boot", 2018)));
    }

    /**
     * Sorting by year ascending fixes the order of hits; without a sort they would come back by
     * score.
     */
    private static NativeSearchQuery byYear(QueryBuilder query) {
        return new NativeSearchQueryBuilder().withQuery(query).withSort(SortBuilders.fieldSort("year")).build();
    }

    @Test
    void savedBooksAreFoundById() {
        books.save(new Book("5", "Kotlin", 2020));
        assertEquals("5:Kotlin(2020)", String.valueOf(books.getById("5")));
        assertEquals("2:Spring(2010)", String.valueOf(books.getById("2")));
        assertTrue(books.existsById("5"));
        // An unknown id gives null from getById and false from existsById.
        assertNull(books.getById("9"));
        assertFalse(books.existsById("9"));
    }

    @Test
    void countListAndGetByQuery() {
        NativeSearchQuery spring = byYear(matchQuery("title", "spring"));
        // The match query on "spring" finds both "Spring" and "Spring Boot", since each title
        // contains that term.
        assertEquals(2, books.count(spring));
        assertEquals("[2:Spring(2010), 4:Spring Boot(2018)]", books.list(spring).toString());
        // get returns the first hit of the sorted query, here the 2010 book ahead of the 2018 one.
        assertEquals("2:Spring(2010)", String.valueOf(books.get(spring)));
        assertNull(books.get(byYear(matchQuery("title", "python"))));
    }

    @Test
    void pageTakesTheSortedSliceAndCountsAll() {
        // Page 1 of size 2 is the third and fourth of the four books by year, 2015 and 2018, while
        // the total still counts all four.
        Page<Book> page = books.page(byYear(matchAllQuery()), PageRequest.of(1, 2));
        assertEquals("[3:Elasticsearch(2015), 4:Spring Boot(2018)]", page.getContent().toString());
        assertEquals(4, page.getTotalElements());
    }

    @Test
    void removeByIdByIdsAndAll() {
        books.remove("1");
        assertFalse(books.existsById("1"));
        // After books 1, 2 and 3 are removed, only book 4 is left.
        books.remove(Arrays.asList("2", "3"));
        assertEquals("[4:Spring Boot(2018)]", books.list(byYear(matchAllQuery())).toString());
        books.remove();
        assertEquals(0, books.count(byYear(matchAllQuery())));
    }
}
