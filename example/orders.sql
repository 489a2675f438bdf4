/* Customers, each with their orders; minid=N skips customers below N */
xmlselect using schema 'example/orders.xsd' xmlroot 'customers'
  select c.id as cid into xml: customers.customer.@id,
         c.name into xml: customers.customer.name
    from customer c where c.id >= ${minid:1}
xmlunion
  select c.id as cid, o.id as oid into xml: customers.customer.order.@id,
         o.amount into xml: customers.customer.order.@amount,
         o.note into xml: customers.customer.notes :append(comma)
    from customer c join orders o on o.customer_id = c.id where c.id >= ${minid:1}
order by cid xml:{ throwNew customers.customer }, oid xml:{ throwNew customers.customer.order }
