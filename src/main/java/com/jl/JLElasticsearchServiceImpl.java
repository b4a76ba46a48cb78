/*
 * Generic service over Spring Data Elasticsearch: a subclass fixes repository type M and entity
 * type E, reads go through ElasticsearchOperations, and writes and deletes go through the
 * repository. Each read resolves E from the subclass's generic declaration and the index from E's
 * @Document annotation. get builds on list, while page rebuilds the query with paging before
 * searching. Both fields are filled by Spring injection, so instances must be Spring-managed
 * beans.
 */
package com.jl;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.search.sort.SortBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHitSupport;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.aggregation.AggregatedPage;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public class JLElasticsearchServiceImpl<M extends ElasticsearchRepository, E> {

    @Autowired
    private ElasticsearchOperations operations;

    @Autowired
    protected M baseMapper;

    public boolean existsById(String id) {
        return baseMapper.existsById(id);
    }

    /**
     * 根据id获取数据
     *
     * @param id 数据id
     * @return E, 数据实体
     */
    public E getById(String id) {
        // E is resolved by reflection on every call; nothing is cached.
        Class<E> entity = getEntity();
        return operations.get(id, entity, getIndex(entity));
    }

    /**
     * 根据查询条件查询结果条数
     *
     * @param query 封装查询条件
     * @return long, 结果条数
     */
    public long count(NativeSearchQuery query) {
        Class<E> entity = getEntity();
        return operations.count(query, entity, getIndex(entity));
    }

    /**
     * 根据查询条件查询，获取第一条
     *
     * @param query 封装查询条件
     * @return E, es 集合数据
     */
    public E get(NativeSearchQuery query) {
        // Delegates to list, so the caller's query also gets exact hit counting switched on; an
        // empty result yields null, otherwise the first hit in returned order.
        List<E> list = list(query);
        if (list.size() > 0)
            return list.get(0);
        return null;
    }

    /**
     * 根据查询条件查询数据
     *
     * @param query 封装查询条件
     * @return List, es 集合数据
     */
    public List<E> list(NativeSearchQuery query) {
        // This mutates the caller's query object, which keeps the flag after the call returns.
        query.setTrackTotalHits(true);
        Class<E> entity = getEntity();
        SearchHits<E> searchHits = operations.search(query, entity, getIndex(entity));

        List<E> result = new ArrayList<>();
        for (SearchHit<E> searchHit : searchHits.getSearchHits()) {
            result.add(searchHit.getContent());
        }

        return result;
    }

    /**
     * 执行分页操作
     *
     * @param query    查询封装条件
     * @param pageable 分页封装条件
     * @return Page, 对分页条件:从第几个开始，长度是多少。封装数据 .getTotalElements 所有条件总条数,.getContent(),当前分页数据
     */
    public Page<E> page(NativeSearchQuery query, Pageable pageable) {
        Class<E> entity = getEntity();

        // Only the query clause and sort builders are carried over, and the pageable sets the
        // window, e.g. page 2 with size 10 asks for hits 20 to 29.
        NativeSearchQueryBuilder nativeSearchQueryBuilder = new NativeSearchQueryBuilder()
                .withQuery(query.getQuery())
                .withPageable(pageable);
        List<SortBuilder> elasticsearchSorts = query.getElasticsearchSorts();
        for (SortBuilder elasticsearchSort : elasticsearchSorts) {
            nativeSearchQueryBuilder.withSort(elasticsearchSort);
        }
        NativeSearchQuery pagedQuery = nativeSearchQueryBuilder
                .build();
        pagedQuery.setTrackTotalHits(true);

        SearchHits<E> searchHits = operations.search(pagedQuery, entity, getIndex(entity));
        // The hits and the pageable are wrapped into a page, then unwrapSearchHits swaps each
        // SearchHit for its content, which is why the cast to Page<E> holds.
        AggregatedPage<SearchHit<E>> page = SearchHitSupport.page(searchHits, pageable);
        return (Page<E>) SearchHitSupport.unwrapSearchHits(page);
    }

    /**
     * 新增一条数据
     * @param entity es对应的实体数据
     * @return entity
     */
    public E save(E entity) {
        // Returns the argument itself, not the object the repository's save returns.
        baseMapper.save(entity);
        return entity;
    }

    /**
     * 批量新增数据
     * @param entitys 多条数据
     * @return entitys
     */
    public Iterable<E> save(Iterable<E> entitys) {
        baseMapper.saveAll(entitys);
        return entitys;
    }

    /**
     * 根据传入id进行删除
     * @param id 数据id
     */
    public void remove(String id) {
        baseMapper.deleteById(id);
    }

    /**
     * 根据传入id集合进行删除
     * @param ids 数据id集合
     */
    public void remove(Iterable<String> ids) {
        // Sends one deleteById per id rather than one bulk call; an empty iterable sends nothing.
        ids.forEach(this::remove);
    }

    /**
     * 删除全部数据
     */
    public void remove() {
        baseMapper.deleteAll();
    }

    /**
     * Reads the second type argument of the direct superclass, e.g. a subclass declared with
     * <UserRepo, User> yields User.class; an instance of this class itself has a non-parameterized
     * superclass, so the cast throws ClassCastException.
     */
    private Class<E> getEntity() {
        return (Class<E>) ((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[1];
    }

    private IndexCoordinates getIndex(Class<E> entity) {
        // The index name is @Document.indexName of the entity, passed through
        // JLStringTools.humpToLine.
        Document document = (Document) JLReflect.ClassReflect.getAnnotate(entity, Document.class);
        return IndexCoordinates.of(JLStringTools.humpToLine(document.indexName()));
    }

}
