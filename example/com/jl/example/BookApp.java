/*
 * Example: a book service built on JLElasticsearchServiceImpl. Start the stand-in first (see README); main
 * runs each of the service's calls once and prints what comes back.
 */
package com.jl.example;

import java.util.Arrays;

import com.jl.JLElasticsearchServiceImpl;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.stereotype.Service;

/**
 * considerNestedRepositories = true is needed because BookRepository is declared inside BookApp,
 * and Spring Data's repository scan skips nested interfaces without it.
 */
@SpringBootApplication
@EnableElasticsearchRepositories(considerNestedRepositories = true)
public class BookApp {

    @Document(indexName = "book")
    public static class Book {
        @Id
        private String id;
        private String title;
        private int year;

        public Book(String id, String title, int year) {
            this.id = id;
            this.title = title;
            this.year = year;
        }

        @Override
        public String toString() {
            // Prints a book as id:title(year), so new Book("1", "Java", 2001) gives
            // "1:Java(2001)", the form BookServiceTest compares against.
            return id + ":" + title + "(" + year + ")";
        }
    }

    /**
     * Has no methods of its own; ElasticsearchRepository<Book, String> supplies the CRUD and
     * search operations for String ids, and Spring Data creates the implementation at startup.
     */
    public interface BookRepository extends ElasticsearchRepository<Book, String> {
    }

    /**
     * Has an empty body, so every call made in main comes from JLElasticsearchServiceImpl, typed
     * here by the repository and the entity.
     */
    @Service
    public static class BookService extends JLElasticsearchServiceImpl<BookRepository, Book> {
    }

    public static void main(String[] args) {
        // Try-with-resources closes the Spring context when main finishes, which ends the
        // application and its Elasticsearch client.
        try (ConfigurableApplicationContext context = SpringApplication.run(BookApp.class, args)) {
            BookService books = context.getBean(BookService.class);
            System.out.println("save: " + books.save(new Book("1", "Java", 2001)));
            System.out.println("save many: " + books.save(Arrays.asList(
                    new Book("2", "Spring", 2010), new Book("3", "Elasticsearch", 2015))));
            System.out.println("existsById 1: " + books.existsById("1"));
            System.out.println("getById 2: " + books.getById("2"));
            // This one match-all query is reused for every count, so each count shows the effect
            // of the save or remove just before it.
            NativeSearchQuery all = new NativeSearchQueryBuilder().withQuery(QueryBuilders.matchAllQuery()).build();
            System.out.println("count: " + books.count(all));
            System.out.println("get title spring: " + books.get(new NativeSearchQueryBuilder()
                    .withQuery(QueryBuilders.matchQuery("title", "spring")).build()));
            System.out.println("list: " + books.list(all));
            // With the three saved years 2001, 2010 and 2015 sorted descending, PageRequest.of(0,
            // 2) asks for the first two, the 2015 and 2010 books; the total printed counts every
            // match, not just the page.
            Page<Book> page = books.page(new NativeSearchQueryBuilder().withQuery(QueryBuilders.matchAllQuery())
                    .withSort(SortBuilders.fieldSort("year").order(SortOrder.DESC)).build(), PageRequest.of(0, 2));
            System.out.println("page 0 of 2 by year desc: " + page.getContent() + ", total " + page.getTotalElements());
            // Removal is shown three ways: by one id, by a list of ids, and with no argument for
            // every book, with a count after each.
            books.remove("1");
            System.out.println("remove 1, count: " + books.count(all));
            books.remove(Arrays.asList("2"));
            System.out.println("remove [2], count: " + books.count(all));
            books.remove();
            System.out.println("remove all, count: " + books.count(all));
        }
    }
}
